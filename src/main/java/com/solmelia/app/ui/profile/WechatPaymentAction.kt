/*
 * Adapts AppPayManager to a suspending function that takes WeChat pay parameters and returns the
 * payment result from payByWechat.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

// Starts a WeChat payment with the given parameters
internal class WechatPaymentAction(private val payManager: AppPayManager) : suspend (WechatPayParams) -> AppPayResult {
    override suspend fun invoke(p1: WechatPayParams): AppPayResult {
        return payManager.payByWechat(p1)
    }

}
