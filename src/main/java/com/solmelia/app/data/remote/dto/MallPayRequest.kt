/*
 * Body of a pay request serialized by Moshi with snake_case keys; every field is required except
 * payChannel, which defaults to "app".
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class MallPayRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "order_no") val orderNo: String,
    @Json(name = "pay_method") val payMethod: String,
    @Json(name = "pay_channel") val payChannel: String = "app"
)
