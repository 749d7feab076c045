/*
 * Describes one balance-change record decoded by Moshi. Every field is nullable and defaults to
 * null, so JSON with missing keys still yields an object.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

/**
 * Amounts and before/after balances are kept as String rather than parsed into numbers.
 */
data class BalanceLog(
    @LenientInt val id: Int? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val remark: String? = null,
    @LenientInt val type: Int? = null,
    @Json(name = "type_text") val typeText: String? = null,
    @LenientString val amount: String? = null,
    @Json(name = "order_sn") val orderSn: String? = null,
    @Json(name = "before_balance") @LenientString val beforeBalance: String? = null,
    @Json(name = "after_balance") @LenientString val afterBalance: String? = null
)
