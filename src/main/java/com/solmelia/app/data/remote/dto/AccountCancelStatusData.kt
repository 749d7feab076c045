/*
 * Status payload whose fields all default to null, so a response without some keys still yields an
 * object. Two helpers read the state from either a boolean flag or the numeric status code.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class AccountCancelStatusData(
    @Json(name = "cancellation_status") @LenientInt val cancellationStatus: Int? = null,
    @Json(name = "cancellation_pending") val cancellationPending: Boolean? = null,
    @Json(name = "cancellation_cancelled") val cancellationCancelled: Boolean? = null,
    @Json(name = "cancellation_requested_at") val cancellationRequestedAt: String? = null,
    @Json(name = "cancellation_effective_at") val cancellationEffectiveAt: String? = null,
    @Json(name = "cancellation_completed_at") val cancellationCompletedAt: String? = null,
    @Json(name = "days_remaining") @LenientInt val daysRemaining: Int? = null,
    @Json(name = "cancellation_message") val cancellationMessage: String? = null,
) {
    /**
     * True if the flag is true or the status is 1, so a null flag with status 1 still counts as
     * pending.
     */
    fun isPending(): Boolean = cancellationPending == true || cancellationStatus == 1
    /**
     * The two checks are independent: pending true with status 2 makes both helpers return true.
     */
    fun isCancelled(): Boolean = cancellationCancelled == true || cancellationStatus == 2
}
