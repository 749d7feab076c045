/*
 * Moshi request body for buying a product, with ids sent under snake_case keys.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudShopPurchaseRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "product_id") val productId: Int,
)
