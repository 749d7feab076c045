/*
 * Request body for a manual payment, serialized by Moshi under snake_case keys.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * Carries the token, user, product, plan, pool, OS ids and account email; quantity defaults to 1,
 * while the WeChat pay type and return URL are optional.
 */
data class TyManualPayRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "manual_product_id") val manualProductId: Int,
    @Json(name = "manual_plan_id") val manualPlanId: Int,
    @Json(name = "manual_pool_id") val manualPoolId: Int,
    @Json(name = "manual_os_id") val manualOsId: Int,
    @Json(name = "ty_account_email") val tyAccountEmail: String,
    val quantity: Int = 1,
    @Json(name = "wechat_pay_type") val wechatPayType: String? = null,
    @Json(name = "return_url") val returnUrl: String? = null,
)
