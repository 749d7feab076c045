package com.solmelia.app.ui.profile

import android.app.Activity

import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

// Starts an Alipay payment for the given order string
internal class AlipayPaymentAction(private val payManager: AppPayManager, private val activity: Activity) : suspend (String) -> AppPayResult {
    /**
     * Suspends until the Alipay flow returns, and launching the flow needs the host activity.
     */
    override suspend fun invoke(p1: String): AppPayResult {
        return payManager.payByAlipay(activity, p1)
    }

}
