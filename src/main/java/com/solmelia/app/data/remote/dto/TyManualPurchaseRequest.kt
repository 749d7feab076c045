/*
 * Request body for buying a product, naming the chosen plan, pool and OS by id.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * Only quantity has a default, 1; the Json names map fields to snake_case keys.
 */
data class TyManualPurchaseRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "manual_product_id") val manualProductId: Int,
    @Json(name = "manual_plan_id") val manualPlanId: Int,
    @Json(name = "manual_pool_id") val manualPoolId: Int,
    @Json(name = "manual_os_id") val manualOsId: Int,
    @Json(name = "ty_account_email") val tyAccountEmail: String,
    val quantity: Int = 1,
)
