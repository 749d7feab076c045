/*
 * Request body for creating a recharge order, with Moshi mapping properties to snake_case keys.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * amount is a String marked LenientString; description defaults to a fixed text, while tierId and
 * payChannel default to null.
 */
data class CreateRechargeOrderRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @LenientString val amount: String,
    val description: String = "云豆充值",
    /** 云豆梯度 id */
    @Json(name = "tier_id") val tierId: Int? = null,
    @Json(name = "pay_channel") val payChannel: String? = null,
)
