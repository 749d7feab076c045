/*
 * Adapts the pay manager's Alipay call into a suspend function from an order string to a pay
 * result, passing along the bound activity.
 */
package com.solmelia.app.ui.profile

import android.app.Activity
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

class MyOrdersPayByAlipay(
    private val payManager: AppPayManager,
    private val activity: Activity,
) : suspend (String) -> AppPayResult {
    override suspend fun invoke(orderStr: String): AppPayResult =
        payManager.payByAlipay(activity, orderStr)
}
