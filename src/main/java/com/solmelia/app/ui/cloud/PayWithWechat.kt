package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

/**
 * Hands params straight to payByWechat; unlike Alipay, no activity is needed.
 */
private suspend fun payWithWechat(
    payManager: AppPayManager,
    params: WechatPayParams
): AppPayResult = payManager.payByWechat(params)
