/*
 * Moshi request body for a bean withdrawal, carrying the session token, the user, and a
 * whole-number bean amount.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudShopWithdrawRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "beans_amount") val beansAmount: Int,
    @Json(name = "alipay_name") val alipayName: String? = null,
    @Json(name = "alipay_account") val alipayAccount: String? = null,
)
