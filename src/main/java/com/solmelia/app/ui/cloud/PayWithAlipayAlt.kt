package com.solmelia.app.ui.cloud

import android.app.Activity
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

/**
 * Same call as payWithAlipay: payByAlipay with the same arguments.
 */
private suspend fun payWithAlipayAlt(
    payManager: AppPayManager,
    activity: Activity,
    payUrl: String
): AppPayResult = payManager.payByAlipay(activity, payUrl)
