/*
 * Holds the result of an order status query as read by Moshi, with snake_case JSON keys mapped to
 * camelCase fields. Every field is nullable and defaults to null, so missing keys leave nulls. The
 * amount and status go through LenientString, and fulfilled goes through LenientInt.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

data class MallOrderQueryData(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "out_trade_no") val outTradeNo: String? = null,
    @Json(name = "total_amount") @LenientString val totalAmount: String? = null,
    @Json(name = "pay_method") val payMethod: String? = null,
    @Json(name = "pay_method_text") val payMethodText: String? = null,
    @Json(name = "pay_channel") val payChannel: String? = null,
    @Json(name = "pay_status") @LenientString val payStatus: String? = null,
    @Json(name = "pay_status_text") val payStatusText: String? = null,
    val synced: Boolean? = null,
    @Json(name = "fulfilled") @LenientInt val fulfilled: Int? = null
) {
    /**
     * True only when payStatus is "paid" in any letter case, so "PAID" also counts; a null
     * payStatus gives false.
     */
    val isPaid: Boolean get() = payStatus.equals("paid", ignoreCase = true)
}
