/*
 * Moshi shape of one line within a shop order: the product name, the quantity and a list of codes.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class CloudShopOrderItem(
    @Json(name = "product_name") val productName: String? = null,
    @LenientInt val quantity: Int? = null,
    val codes: List<String>? = null
)
