/*
 * Decides from user info whether real-name verification is done and whether to prompt for it, and
 * picks the hint text to show.
 */
package com.solmelia.app.util

import com.solmelia.app.data.remote.dto.UserInfoData

fun resolveRealnameVerified(info: UserInfoData?): Boolean {
    if (info == null) return false
    // A trimmed, case-insensitive status of verified or unverified wins; any other status falls
    // back to the boolean flag.
    val status = info.realnameStatus?.trim()?.lowercase()
    if (status == "verified") return true
    if (status == "unverified") return false
    return info.realnameVerified == true
}

fun needsRealnamePrompt(info: UserInfoData?): Boolean {
    if (info == null) return false
    return info.realnameRequired == true && !resolveRealnameVerified(info)
}

fun resolveRealnameHint(info: UserInfoData?): String {
    // A null or blank server hint falls back to the default text.
    val hint = info?.realnameUnverifiedHint?.trim()
    return hint?.takeIf { it.isNotEmpty() } ?: DEFAULT_REALNAME_HINT
}

const val DEFAULT_REALNAME_HINT =
    "为了保证您的账户及资源的安全，结合相关法律规定，请在使用青椒云前完成实名认证。"
