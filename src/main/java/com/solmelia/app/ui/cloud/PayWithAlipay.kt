package com.solmelia.app.ui.cloud

import android.app.Activity
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

/**
 * Hands the activity and payUrl straight to payByAlipay and returns its result.
 */
private suspend fun payWithAlipay(
    payManager: AppPayManager,
    activity: Activity,
    payUrl: String
): AppPayResult = payManager.payByAlipay(activity, payUrl)
