/*
 * Carries check-in status and derives flags that the app checks.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

// ── 签到 ──────────────────────────────────────────

data class CheckinInfoData(
    @LenientString val enabled: String? = null,
    val channels: List<String>? = null,
    @Json(name = "today_checked") @LenientString val todayChecked: String? = null,
    val url: String? = null
) {
    /**
     * False when channels is null or lacks "app" in any letter case, even if enabled is truthy.
     */
    val isAvailableForApp: Boolean
        get() = enabled.isTruthy() && (channels ?: emptyList()).any { it.equals("app", ignoreCase = true) }

    /**
     * Truthiness of the today_checked value.
     */
    val isTodayChecked: Boolean get() = todayChecked.isTruthy()
}
