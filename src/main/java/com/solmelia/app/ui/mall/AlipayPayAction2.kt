/*
 * Wraps Alipay payment as a suspending function object, so each call needs only an order number.
 */
package com.solmelia.app.ui.mall

import android.app.Activity
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

/**
 * 支付宝支付：以 [activity] 调用 [AppPayManager.payByAlipay]。
 */
class AlipayPayAction2(
    private val payManager: AppPayManager,
    private val activity: Activity,
) {
    /**
     * Suspends until payByAlipay finishes and returns its AppPayResult unchanged.
     */
    suspend operator fun invoke(orderNo: String): AppPayResult =
        payManager.payByAlipay(activity, orderNo)
}
