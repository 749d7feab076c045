package com.solmelia.app.data.remote.dto

/** 去除首尾空白并转小写后为 1 / y / on / yes / true 时视为真。 */
internal fun String?.isTruthy(): Boolean {
    // A null receiver returns false before any comparison is made.
    val s = this?.trim()?.lowercase() ?: return false
    return s == "1" || s == "y" || s == "on" || s == "yes" || s == "true"
}
