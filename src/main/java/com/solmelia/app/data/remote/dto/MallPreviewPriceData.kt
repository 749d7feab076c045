package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/** 预览价格响应体 */
data class MallPreviewPriceData(
    @LenientString val amount: String? = null,
    @LenientString @Json(name = "total_amount") val totalAmount: String? = null,
    @LenientString @Json(name = "original_amount") val originalAmount: String? = null,
    /** 折扣，字符串金额（可选） */
    @LenientString @Json(name = "discount_amount") val discountAmount: String? = null,
) {
    /** 下单建议支付金额：优先 `amount`，否则 `total_amount` */
    val payableAmount: String?
        get() = amount ?: totalAmount
}
