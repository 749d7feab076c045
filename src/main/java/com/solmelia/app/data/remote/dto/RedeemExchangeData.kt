package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 兑换数据 */
data class RedeemExchangeData(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "open_type") val openType: String? = null,
    val instances: List<RedeemInstance>? = null,
)
