/*
 * Carries a mall checkout result: order numbers, amounts and status read through LenientString,
 * plus payment data as an order string or WechatPayParams.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class MallCheckoutData(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "out_trade_no") val outTradeNo: String? = null,
    @LenientString val amount: String? = null,
    @LenientString @Json(name = "total_amount") val totalAmount: String? = null,
    @LenientString @Json(name = "pay_status") val payStatus: String? = null,
    @Json(name = "pay_method") val payMethod: String? = null,
    @Json(name = "pay_channel") val payChannel: String? = null,
    @Json(name = "order_str") val orderStr: String? = null,
    @Json(name = "pay_params") val payParams: WechatPayParams? = null
) {
    /**
     * Uses amount when present, else total_amount.
     */
    val payableAmount: String? get() = amount ?: totalAmount
    /**
     * Case-insensitive, so "PAID" counts as paid; a null payStatus gives false.
     */
    val isPaid: Boolean get() = payStatus.equals("paid", ignoreCase = true)
}
