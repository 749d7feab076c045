/*
 * Moshi-mapped plan choice; the price stays a string read through LenientString.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

data class TyManualPlan(
    @LenientInt val id: Int? = null,
    @Json(name = "plan_name") val planName: String? = null,
    @Json(name = "price_yuan") @LenientString val priceYuan: String? = null,
) {
    /**
     * Falls back to a fixed label when plan_name is absent, so the UI always has text.
     */
    val displayName: String get() = planName ?: "套餐"
}
