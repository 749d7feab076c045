/*
 * Names one product package and its quantity for coupon validation.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * None of the three properties has a default, so each must be given.
 */
data class MallCouponValidateItem(
    @Json(name = "product_id") val productId: Int,
    @Json(name = "package_id") val packageId: Int,
    val quantity: Int,
)
