/*
 * Models one custom order-form field read from JSON, whose id-like and default values are parsed
 * leniently as strings, and derives from it a lookup key, a display name, a trimmed default and
 * whether the user must type a value.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class MallCustomField(
    @LenientString
    val id: String? = null,
    @Json(name = "field_id")
    @LenientString
    val fieldIdValue: String? = null,
    val name: String? = null,
    val label: String? = null,
    val description: String? = null,
    val placeholder: String? = null,
    val required: Boolean? = null,
    @Json(name = "field_type")
    val fieldType: String? = null,
    @Json(name = "default_value")
    @LenientString
    val defaultValue: String? = null,
) {
    /**
     * Takes the first non-blank of field_id, id, name and label, trimmed; if all are blank or null
     * the key is an empty string.
     */
    val fieldId: String
        get() = firstText(fieldIdValue, id, name, label).orEmpty()

    val displayName: String
        get() = name ?: label ?: "订购信息"

    val defaultFieldValue: String
        get() = defaultValue?.trim().orEmpty()

    /**
     * A blank or missing default means the user must fill the field: a default of "  " trims to
     * empty, so this is true.
     */
    val requiresManualInput: Boolean
        get() = defaultFieldValue.isBlank()

    /**
     * Trims and ignores case, so " Email " matches; a null type gives false.
     */
    val isEmail: Boolean
        get() = fieldType?.trim().equals("email", ignoreCase = true)
}
