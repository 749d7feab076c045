package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * 创建移动云账号的请求体。默认生成 1 个账号。
 */
data class YdAccountCreateRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    val count: Int = 1,
    @Json(name = "activation_type") val activationType: String,
    val mail: String? = null,
    val mobile: String? = null,
)
