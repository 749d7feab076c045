package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 兑换实例 */
data class RedeemInstance(
    val status: String? = null,
    @Json(name = "status_text") val statusText: String? = null,
)
