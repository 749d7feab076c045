/*
 * Holds one mall group as Moshi decodes it, with every field optional, and derives a display label
 * and a per-client visibility test from those fields.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

data class MallGroup(
    @LenientInt val id: Int? = null,
    @Json(name = "nav_name") val navName: String? = null,
    val name: String? = null,
    val title: String? = null,
    @LenientInt val sort: Int? = null,
    @Json(name = "instance_count") @LenientInt val instanceCount: Int? = null,
    val channels: List<String>? = null,
    @LenientString val stable: String? = null,
) {
    /**
     * Uses the first non-null of navName, name and title, else a fixed label.
     */
    val displayName: String get() = navName ?: name ?: title ?: "分类"

    fun isVisibleFor(clientType: String): Boolean {
        val ct = clientType.trim().lowercase()
        // WeChat official account and HD clients share the h5 channel
        val ch = when (ct) {
            "wx_oa", "hd" -> "h5"
            else -> ct
        }
        // A blank client type or null channels gives false; "WX_OA " maps to "h5" and matches a "
        // H5" entry.
        return ch.isNotBlank() &&
            (channels ?: emptyList()).any { it.trim().equals(ch, ignoreCase = true) }
    }
}
