package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

/**
 * Same call as payWithWechat: payByWechat with the same params.
 */
private suspend fun payWithWechatAlt(
    payManager: AppPayManager,
    params: WechatPayParams
): AppPayResult = payManager.payByWechat(params)
