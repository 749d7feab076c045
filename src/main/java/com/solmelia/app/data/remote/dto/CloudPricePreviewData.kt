/*
 * Carries a price preview read by Moshi, mapping snake_case JSON keys onto camelCase properties,
 * with every field defaulting to null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/** 报价预览结构。 */
data class CloudPricePreviewData(
    @LenientString val amount: String? = null,
    @LenientString val price: String? = null,
    @LenientString @Json(name = "new_end_time") val newEndTime: String? = null,
    @Json(name = "new_end_time_text") val newEndTimeText: String? = null,
    @Json(name = "price_detail") val priceDetail: Map<String, Any>? = null,
    @Json(name = "pay_methods") val payMethods: Any? = null
) {
    /**
     * Uses amount when present, otherwise price; for example, amount null and price "9.90" gives
     * "9.90", and it is null only when both are missing.
     */
    val payableAmount: String? get() = amount ?: price
}
