/*
 * Checkout reply that Moshi maps from snake_case JSON keys. Every field defaults to null, so a
 * missing key leaves its field empty rather than failing.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class CloudCheckoutData(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "out_trade_no") val outTradeNo: String? = null,
    @LenientString val amount: String? = null,
    @Json(name = "total_amount") @LenientString val totalAmount: String? = null,
    @Json(name = "pay_status") @LenientString val payStatus: String? = null,
    @Json(name = "pay_method") val payMethod: String? = null,
    @Json(name = "pay_channel") val payChannel: String? = null,
    @Json(name = "order_str") val orderStr: String? = null,
    @Json(name = "pay_params") val payParams: WechatPayParams? = null,
) {
    /**
     * Uses amount when it is present and falls back to totalAmount only when amount is null. For
     * example, amount null and totalAmount "9.90" gives "9.90".
     */
    val payableAmount: String?
        get() = amount ?: totalAmount

    fun isPaid(): Boolean {
        // The match ignores case, so "PAID" counts as paid. A null payStatus gives false.
        return payStatus.equals("paid", ignoreCase = true)
    }
}
