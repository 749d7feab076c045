/*
 * Moshi model of recharge page settings where every field is optional and defaults to null, so
 * absent keys decode without error.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * An empty but present gift_tiers array still wins in resolvedTiers, so list and tiers are then
 * ignored.
 */
data class RechargeConfigData(
    @Json(name = "recharge_page_enabled") val rechargePageEnabled: Boolean? = null,
    @Json(name = "min_amount") @LenientString val minAmount: String? = null,
    @Json(name = "min_amount_display") @LenientString val minAmountDisplay: String? = null,
    @Json(name = "pay_methods") val payMethods: List<PayMethod>? = null,
    val list: List<RechargeTier>? = null,
    val tiers: List<RechargeTier>? = null,
    @Json(name = "gift_tiers") val giftTiers: List<RechargeTier>? = null,
) {
    /** First non-null of gift_tiers, list and tiers; empty if none is present. */
    val resolvedTiers: List<RechargeTier>
        get() = giftTiers ?: list ?: tiers ?: emptyList()
}
