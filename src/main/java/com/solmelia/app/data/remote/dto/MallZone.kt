/*
 * Moshi-mapped zone entry whose computed properties merge alternate JSON keys into one code and a
 * name that is never null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class MallZone(
    @Json(name = "zone_code") val zoneCode: String? = null,
    val code: String? = null,
    @Json(name = "zone_name") val zoneName: String? = null,
    val label: String? = null,
    val name: String? = null,
    @Json(name = "image_codes") val imageCodes: List<MallImage>? = null,
) {
    /**
     * zone_code wins, and code is used only when zone_code is null.
     */
    val resolvedCode: String?
        get() = zoneCode ?: code

    /**
     * Falls back from zoneName, label and name, through firstText, to ydZoneName(resolvedCode),
     * then to the fixed literal.
     */
    val displayName: String
        get() = firstText(zoneName, label, name) ?: ydZoneName(resolvedCode) ?: "可用区"
}
