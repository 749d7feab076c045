/*
 * Keeps two raw flags untyped and turns each into a visibility Boolean, which is true unless
 * booleanFromAny returns false.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class IosConfigData(
    @Json(name = "renew_enabled") val renewEnabled: Any? = null,
    @Json(name = "add_disk_enabled") val addDiskEnabled: Any? = null
) {
    val renewVisible: Boolean
        get() = booleanFromAny(renewEnabled) ?: true

    val addDiskVisible: Boolean
        get() = booleanFromAny(addDiskEnabled) ?: true
}
