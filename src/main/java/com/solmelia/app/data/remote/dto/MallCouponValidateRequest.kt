/*
 * Describes the JSON body for checking a coupon code for a user, optionally with the items and
 * original amount it would cover.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * orderType is "new" unless passed. items and originalAmount default to null.
 */
data class MallCouponValidateRequest(
    val token: String,
    @Json(name = "user_id")        val userId: Int,
    val code: String,
    @Json(name = "order_type")     val orderType: String = "new",
    val items: List<MallCouponValidateItem>? = null,
    @Json(name = "original_amount") @LenientString val originalAmount: String? = null,
)
