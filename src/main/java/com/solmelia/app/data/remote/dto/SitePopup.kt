/*
 * Holds one popup from JSON, where @Json maps client_type, frequency_label and sort_order onto
 * camelCase properties. Every field is nullable with a null default, so a partial object still
 * builds.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class SitePopup(
    @LenientInt val id: Int? = null,
    val title: String? = null,
    val image: String? = null,
    val url: String? = null,
    @Json(name = "client_type") val clientType: String? = null,
    val frequency: String? = null,
    @Json(name = "frequency_label") val frequencyLabel: String? = null,
    @Json(name = "sort_order") @LenientInt val sortOrder: Int? = null,
)
