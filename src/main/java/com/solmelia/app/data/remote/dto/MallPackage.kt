/*
 * Describes one buyable package read by Moshi, with every field nullable and defaulting to null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

data class MallPackage(
    @LenientInt val id: Int? = null,
    val label: String? = null,
    val name: String? = null,
    @Json(name = "price") @LenientString val price: String? = null,
    @Json(name = "amount") @LenientString val amount: String? = null,
    @Json(name = "duration") @LenientString val duration: String? = null,
    @Json(name = "duration_text") val durationText: String? = null,
    val badge: String? = null,
    @Json(name = "tag") val tag: String? = null
) {
    /**
     * Falls back to amount only when price is null; an empty price string is kept.
     */
    val displayPrice: String? get() = price ?: amount
    /**
     * Takes label first, then durationText, then duration, and is null only when all three are
     * null.
     */
    val displayDuration: String? get() = label ?: durationText ?: duration
}
