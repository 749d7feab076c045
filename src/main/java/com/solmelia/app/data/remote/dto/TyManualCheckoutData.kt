/*
 * Moshi-mapped result of a manual checkout, holding the order identifiers, optional WeChat pay
 * parameters and a payment status read through LenientString.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class TyManualCheckoutData(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "order_str") val orderStr: String? = null,
    @Json(name = "pay_params") val payParams: WechatPayParams? = null,
    @Json(name = "pay_status") @LenientString val payStatus: String? = null,
) {
    /**
     * Case-insensitive match on "paid"; a null status gives false.
     */
    fun isPaid(): Boolean = payStatus.equals("paid", ignoreCase = true)
}
