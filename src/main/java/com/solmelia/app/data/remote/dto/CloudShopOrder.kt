/*
 * Moshi shape of one shop order, with its CloudShopOrderItem entries nested in items.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * Every field defaults to null, so a JSON key that is absent becomes null.
 */
data class CloudShopOrder(
    @Json(name = "order_id") @LenientString val orderId: String? = null,
    @Json(name = "order_sn") val orderSn: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "total_beans") @LenientString val totalBeans: String? = null,
    val items: List<CloudShopOrderItem>? = null
)
