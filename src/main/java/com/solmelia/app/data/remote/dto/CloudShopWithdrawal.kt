/*
 * One withdrawal record as returned by the server, covering amount, status, timestamps, payout
 * reference and rejection reason. Every field is nullable with a null default, so a missing key
 * decodes to null rather than failing.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

data class CloudShopWithdrawal(
    @Json(name = "beans_amount") @LenientString val beansAmount: String? = null,
    @LenientInt val status: Int? = null,
    @Json(name = "status_text") val statusText: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "reviewed_at") val reviewedAt: String? = null,
    @Json(name = "payout_ref") val payoutRef: String? = null,
    @Json(name = "reject_reason") val rejectReason: String? = null,
)
