/*
 * Provides shared helpers for the mall DTOs: a false-like flag test, a first-non-blank text
 * picker, and mappers that turn zone and image codes into display names.
 */
package com.solmelia.app.data.remote.dto

internal fun Any?.isDisabledFlag(): Boolean {
    // Only false, Int 0, Double 0.0 and the string "0" count as disabled; Moshi reads untyped JSON
    // numbers as Double, so a JSON 0 matches through 0.0.
    return this == false || this == 0 || this == 0.0 || this == "0"
}

internal fun firstText(vararg values: String?): String? {
    // Blank entries are skipped before trimming, so (null, "  ", " a ") returns "a" and all-blank
    // input returns null.
    return values.firstNotNullOfOrNull { it?.takeIf(String::isNotBlank)?.trim() }
}

internal fun ydZoneName(code: String?): String? {
    // Codes are matched trimmed and lowercased; an unknown code is returned as given only if it
    // contains a CJK ideograph, otherwise null.
    return when (code.orEmpty().trim().lowercase()) {
        "beijing", "bj", "cn-north-1", "north-1", "zone1", "zone-1" -> "北京一区"
        "cn-north-2", "north-2", "zone2", "zone-2" -> "北京二区"
        "guangzhou", "gz", "cn-south-1", "south-1", "zone4", "zone-4" -> "华南一区"
        "shanghai", "sh", "cn-east-1", "east-1", "zone3", "zone-3" -> "华东一区"
        else -> if (code?.any { it.code in 0x4E00..0x9FFF } == true) code else null
    }
}

internal fun ydImageName(code: String?): String? {
    val key = code.orEmpty().trim().lowercase()
    if (key.isBlank()) return null
    // Order matters: "win11" and "win10" are tested before the bare "win" substring, which would
    // also match them.
    return when {
        key.contains("win11") || key.contains("windows11") -> "Windows 11"
        key.contains("win10") || key.contains("windows10") -> "Windows 10"
        key.contains("windows") || key.contains("win") -> "Windows"
        key.contains("ubuntu") -> "Ubuntu"
        key.contains("centos") -> "CentOS"
        key.contains("debian") -> "Debian"
        key.contains("uos") -> "统信 UOS"
        key.contains("kylin") -> "银河麒麟"
        else -> code?.takeIf { value -> value.any { it.code in 0x4E00..0x9FFF } }
    }
}
