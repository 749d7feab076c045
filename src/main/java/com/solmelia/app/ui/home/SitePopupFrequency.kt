/*
 * Decides whether a site popup may be shown now, and records a display in a private
 * SharedPreferences file keyed by popup id. isPopupEligible builds a key for today's local date
 * and compares it with the stored marker. markPopupShown writes that marker, so callers must call
 * it after showing the popup for the limit to apply. Daily, weekly and monthly share one key name
 * and differ only in the stored format.
 */
package com.solmelia.app.ui.home

import android.content.Context
import android.content.SharedPreferences
import com.solmelia.app.data.remote.dto.SitePopup
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * 公告频次：
 * - `once`: 只显示一次：`popup_has_shown_<id>`
 * - `daily`: 每天只显示一次：`popup_last_show_<id>` 存 yyyy-MM-dd
 * - `weekly`: 每个 ISO 周只显示一次：存 周年-周数
 * - `monthly`: 每个公历月只显示一次：存 yyyy-M
 * - `every`/不认识：永远显示
 */
const val SITE_POPUP_PREFS = "site_popups"

fun isPopupEligible(
    context: Context,
    popup: SitePopup,
    nowMillis: Long = System.currentTimeMillis(),
    zoneId: ZoneId = ZoneId.systemDefault()
): Boolean {
    // A popup without an id is always eligible and is never recorded.
    val id = popup.id ?: return true
    val prefs = context.getSharedPreferences(SITE_POPUP_PREFS, Context.MODE_PRIVATE)
    // Day, week and month boundaries follow the given zoneId, not UTC.
    val now = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate()
    // Frequency is matched case-insensitively; a null frequency falls to the else branch and
    // always shows.
    return when ((popup.frequency ?: "every").lowercase(Locale.ROOT)) {
        "weekly" -> prefsString(prefs, "popup_last_show_$id") != popupWeekKey(now)
        "once" -> !prefs.getBoolean("popup_has_shown_$id", false)
        "daily" -> prefsString(prefs, "popup_last_show_$id") != popupDayKey(now)
        "monthly" -> prefsString(prefs, "popup_last_show_$id") != popupMonthKey(now)
        else -> true
    }
}

fun markPopupShown(
    context: Context,
    popup: SitePopup,
    nowMillis: Long = System.currentTimeMillis(),
    zoneId: ZoneId = ZoneId.systemDefault()
) {
    val id = popup.id ?: return
    val prefs = context.getSharedPreferences(SITE_POPUP_PREFS, Context.MODE_PRIVATE)
    val now = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate()
    prefs.edit().apply {
        // The else branch returns from markPopupShown before apply(), so nothing is written for
        // every or unknown frequencies.
        when ((popup.frequency ?: "every").lowercase(Locale.ROOT)) {
            "weekly" -> putString("popup_last_show_$id", popupWeekKey(now))
            "once" -> putBoolean("popup_has_shown_$id", true)
            "daily" -> putString("popup_last_show_$id", popupDayKey(now))
            "monthly" -> putString("popup_last_show_$id", popupMonthKey(now))
            else -> return
        }
        apply()
    }
}

/**
 * LocalDate.toString gives yyyy-MM-dd, for example "2024-03-05".
 */
fun popupDayKey(date: LocalDate): String = date.toString()

fun popupWeekKey(date: LocalDate): String {
    // ISO weeks start on Monday, and the week-based year can differ from the calendar year:
    // 2024-12-30 gives "2025-1".
    val week = WeekFields.ISO
    return "${date.get(week.weekBasedYear())}-${date.get(week.weekOfWeekBasedYear())}"
}

/**
 * The month is not zero-padded, so March 2024 gives "2024-3".
 */
fun popupMonthKey(date: LocalDate): String = "${date.year}-${date.monthValue}"

// 键下存的不是字符串时 getString 会抛 ClassCastException，此时按无记录处理。
private fun prefsString(prefs: SharedPreferences, key: String): String? =
    try {
        prefs.getString(key, null)
    } catch (e: ClassCastException) {
        null
    }
