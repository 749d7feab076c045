/*
 * Moshi request body whose userId, realName and idCard fields serialize under snake_case JSON
 * keys.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class RealnameVerifyRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "real_name") val realName: String,
    @Json(name = "id_card") val idCard: String,
)
