/*
 * Models one renewal package parsed by Moshi; every field is nullable, and the display getters
 * fall back across alternative fields.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

data class CloudRenewPackage(
    @LenientInt val id: Int? = null,
    val name: String? = null,
    @LenientString @Json(name = "price") val price: String? = null,
    @LenientString @Json(name = "amount") val amount: String? = null,
    @LenientString @Json(name = "duration") val duration: String? = null,
    @Json(name = "duration_text") val durationText: String? = null,
    @Json(name = "is_current") val isCurrent: Boolean? = null,
) {
    /**
     * Order is name, durationText, duration, then a fixed label, so the result is never null.
     */
    val displayName: String get() = name ?: durationText ?: duration ?: "续费套餐"
    val displayPrice: String? get() = price ?: amount
}
