/*
 * Holds one submitted answer, written to JSON keyed by field_id.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class MallCustomFieldValue(
    @Json(name = "field_id")
    val fieldId: String,
    val value: String,
)
