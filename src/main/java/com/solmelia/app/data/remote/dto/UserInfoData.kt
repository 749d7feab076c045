/*
 * Holds the user profile payload that Moshi builds from a JSON response, with @Json names mapping
 * snake_case keys onto camelCase properties. Every property is nullable with a null default. A key
 * missing from the JSON therefore leaves its property null instead of failing the parse, so
 * callers must read null as unknown rather than as false or zero. Grouped fields cover real-name
 * verification, account cancellation progress and the ctcc account.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

/**
 * Balance, cloud_beans and the cancellation time fields are kept as raw String? values, so no
 * numeric or date parsing happens here; any conversion is left to the code that reads them.
 */
data class UserInfoData(
    @LenientString
    val id: String? = null,
    val mobile: String? = null,
    val avatar: String? = null,
    @LenientString
    val balance: String? = null,
    @LenientInt
    val status: Int? = null,
    @LenientInt
    @Json(name = "product_count")
    val productCount: Int? = null,
    @LenientString
    @Json(name = "cloud_beans")
    val cloudBeans: String? = null,
    @Json(name = "wx_bound")
    val wxBound: Boolean? = null,

    // 实名状态
    @Json(name = "realname_verified")
    val realnameVerified: Boolean? = null,
    @Json(name = "realname_status")
    val realnameStatus: String? = null,
    @Json(name = "realname_required")
    val realnameRequired: Boolean? = null,
    @Json(name = "real_name")
    val realName: String? = null,
    @Json(name = "realname_unverified_hint")
    val realnameUnverifiedHint: String? = null,

    // 注销状态
    @LenientInt
    @Json(name = "cancellation_status")
    val cancellationStatus: Int? = null,
    @Json(name = "cancellation_pending")
    val cancellationPending: Boolean? = null,
    @Json(name = "cancellation_cancelled")
    val cancellationCancelled: Boolean? = null,
    @Json(name = "cancellation_requested_at")
    val cancellationRequestedAt: String? = null,
    @Json(name = "cancellation_effective_at")
    val cancellationEffectiveAt: String? = null,
    @Json(name = "cancellation_completed_at")
    val cancellationCompletedAt: String? = null,
    @LenientInt
    @Json(name = "days_remaining")
    val daysRemaining: Int? = null,
    @Json(name = "cancellation_message")
    val cancellationMessage: String? = null,

    // 电信
    @Json(name = "ctcc_account")
    val ctccAccount: String? = null,
    @Json(name = "ctcc_email")
    val ctccEmail: String? = null,
    @LenientInt
    @Json(name = "ct_product_count")
    val ctProductCount: Int? = null
)
