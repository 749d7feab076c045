/*
 * Forwards an Alipay order string and the current activity to the pay manager, suspending until
 * its result returns.
 */
package com.solmelia.app.ui.telecom

import android.app.Activity
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

// ── Payment functions ──

internal suspend fun payByAlipay(payManager: AppPayManager, activity: Activity, orderString: String): AppPayResult {
    return payManager.payByAlipay(activity, orderString)
}
