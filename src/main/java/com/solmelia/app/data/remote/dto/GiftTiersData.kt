/*
 * Accepts gift tiers under any of three keys and exposes one resolved list.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class GiftTiersData(
    val list: List<RechargeTier>? = null,
    val tiers: List<RechargeTier>? = null,
    @Json(name = "gift_tiers") val giftTiers: List<RechargeTier>? = null
) {
    val resolvedTiers: List<RechargeTier>
        get() {
            // Order is gift_tiers, then list, then tiers, else empty; an empty but present
            // gift_tiers still wins over a non-empty list.
            return giftTiers ?: list ?: tiers ?: emptyList()
        }
}
