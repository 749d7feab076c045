package com.solmelia.app.data.remote.dto

fun Map<String, Any?>.stringValue(key: String): String? {
    // A blank value or the literal text "null" counts as absent, like a missing key. Moshi reads
    // every JSON number in an untyped map as Double, so a whole one is written without ".0".
    val value = this[key]
    val text = if (value is Double && value % 1.0 == 0.0) value.toLong().toString() else value?.toString()
    return text?.takeIf { it.isNotBlank() && it != "null" }
}

fun Map<String, Any?>.booleanValue(key: String): Boolean? {
    val value = this[key] ?: return null
    return booleanFromAny(value)
}

fun booleanFromAny(value: Any?): Boolean? {
    return when (value) {
        null -> null
        is Boolean -> value
        is Number -> value.toInt() != 0
        else -> when (value.toString().trim().lowercase()) {
            "1", "true", "enabled", "yes" -> true
            "0", "false", "disabled", "no" -> false
            else -> null
        }
    }
}

fun CloudMemberProduct.thirdFieldsMap(): Map<String, Any?>? {
    @Suppress("UNCHECKED_CAST")
    return thirdFields as? Map<String, Any?>
}

/**
 * Non-map elements are dropped; a non-list value gives an empty list.
 */
fun CloudMemberProduct.thirdFieldsList(): List<Map<String, Any?>> {
    return (thirdFields as? List<*>)
        ?.mapNotNull {
            @Suppress("UNCHECKED_CAST")
            it as? Map<String, Any?>
        }
        .orEmpty()
}
