/*
 * Holds the result of creating a recharge order, with Moshi mapping snake_case JSON keys onto the
 * optional payment fields.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * Every field is nullable and defaults to null, so a key missing from the JSON leaves its field
 * null; payUrl is null only when all three URL fields are null.
 */
data class CreateRechargeOrderData(
    @Json(name = "out_trade_no") val outTradeNo: String? = null,
    @Json(name = "order_str") val orderStr: String? = null,
    @Json(name = "pay_params") val payParams: WechatPayParams? = null,
    @Json(name = "h5_url") val h5Url: String? = null,
    @Json(name = "pay_form_html") val payFormHtml: String? = null,
    @Json(name = "alipay_launch_url") val alipayLaunchUrl: String? = null,
    @Json(name = "launch_url") val launchUrl: String? = null,
) {
    /** 返回支付 URL，优先 h5_url，其次 alipay_launch_url，再次 launch_url */
    val payUrl: String? get() = h5Url ?: alipayLaunchUrl ?: launchUrl
}
