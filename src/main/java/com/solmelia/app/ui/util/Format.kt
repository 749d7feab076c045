/*
 * Formats amounts, bean counts and masked phone numbers for display, turns image paths into full
 * URLs, and checks phone and email formats with regular expressions.
 */
package com.solmelia.app.ui.util

import java.util.Locale

/**
 * 金额展示：保留两位小数。
 */
fun formatMoney(value: String?, placeholder: String = "--"): String {
    val raw = value?.trim()
    if (raw.isNullOrEmpty()) return placeholder
    // Text that doesn't parse comes back as given, without trimming, so bad data is still shown; "
    // 3.5 " becomes "3.50".
    val n = raw.toDoubleOrNull() ?: return value
    return "%.2f".format(Locale.ROOT, n)
}

/**
 * 青禾豆展示：整数不带小数，否则保留两位小数。
 */
fun formatBeans(value: String?, placeholder: String = "0"): String {
    val raw = value?.trim()
    if (raw.isNullOrEmpty()) return placeholder
    val n = raw.toDoubleOrNull() ?: return value
    // Whole numbers drop their decimals: "12.0" becomes "12", while "2.5" becomes "2.50".
    if (n % 1.0 == 0.0) return n.toLong().toString()
    return "%.2f".format(Locale.ROOT, n)
}

/** 脱敏手机号。 */
fun maskMobile(mobile: String?): String {
    if (mobile == null) return "用户"
    // Only the length is checked, not the digits; "13812345678" becomes "138****5678".
    if (mobile.length != 11) return mobile
    return "${mobile.substring(0, 3)}****${mobile.substring(7)}"
}

/** 后台图片路径补全域名。 */
fun resolveImageUrl(url: String?): String? {
    val raw = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Blank input gives null and http(s) URLs are returned as they are; other paths get a leading
    // slash if they lack one, then the fixed domain is put in front.
    val absolute = if (raw.startsWith("http://") || raw.startsWith("https://")) raw
    else {
        val path = raw.removePrefix("https://admin.app.example")
        "https://admin.app.example" + if (path.startsWith("/")) path else "/$path"
    }
    return absolute
}

/** 国内手机号 1[3-9] 格式校验。 */
fun isValidMobile(mobile: String): Boolean {
    return Regex("^1[3-9]\\d{9}$").matches(mobile)
}

/** 邮箱格式校验。 */
fun isValidEmail(email: String): Boolean {
    return Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$").matches(email)
}
