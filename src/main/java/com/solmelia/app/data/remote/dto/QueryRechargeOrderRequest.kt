package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 查询充值订单的请求体。 */
data class QueryRechargeOrderRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "out_trade_no") val outTradeNo: String
)
