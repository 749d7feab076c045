/*
 * Holds the free-trial payload with Moshi key mappings; every field is nullable and defaults to
 * null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class FreeTrialInfoData(
    val enabled: Boolean? = null,
    val preview: Boolean? = null,
    @Json(name = "is_tester") val isTester: Boolean? = null,
    val title: String? = null,
    val message: String? = null,
    @Json(name = "preview_image") val previewImage: String? = null,
    val rules: String? = null,
    val channels: List<String>? = null,
    val machines: List<FreeTrialMachine>? = null
)
