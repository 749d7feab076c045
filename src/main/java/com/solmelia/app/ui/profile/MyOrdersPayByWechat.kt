/*
 * Adapts the pay manager's WeChat call into a suspend function that takes WeChat pay parameters
 * and returns a pay result.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

class MyOrdersPayByWechat(
    private val payManager: AppPayManager,
) : suspend (WechatPayParams) -> AppPayResult {
    override suspend fun invoke(wxParams: WechatPayParams): AppPayResult =
        payManager.payByWechat(wxParams)
}
