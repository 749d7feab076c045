package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/** 充值订单支付状态查询结果 */
data class QueryRechargeOrderData(
    val paid: Boolean? = null,
    @Json(name = "is_paid") val isPaid: Boolean? = null,
    @LenientString val status: String? = null,
    @Json(name = "pay_status") @LenientString val payStatus: String? = null,
    @Json(name = "trade_status") @LenientString val tradeStatus: String? = null,
    @Json(name = "order_status") @LenientString val orderStatus: String? = null
)
