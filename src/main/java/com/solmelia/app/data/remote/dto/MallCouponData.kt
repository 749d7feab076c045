/*
 * Holds a coupon result read from JSON, with both amounts kept as strings under @LenientString.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * Every field is nullable and defaults to null, so a response without a key still builds.
 */
data class MallCouponData(
    val code: String? = null,
    @Json(name = "discount_text")   val discountText: String? = null,
    @Json(name = "discount_amount") @LenientString val discountAmount: String? = null,
    @Json(name = "final_amount")    @LenientString val finalAmount: String? = null,
)
