/*
 * Records the privacy-consent choice as two booleans in a private SharedPreferences file, and both
 * read false until a choice is marked.
 */
package com.solmelia.app.data.local

import android.content.Context

class PrivacyConsentStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasAgreed(): Boolean = prefs.getBoolean(KEY_AGREED, false)

    fun hasDeclined(): Boolean = prefs.getBoolean(KEY_DECLINED, false)

    /**
     * Each mark writes both flags in one edit, setting its own and clearing the other, so after
     * any mark exactly one reads true.
     */
    fun markAgreed() {
        prefs.edit()
            .putBoolean(KEY_AGREED, true)
            .putBoolean(KEY_DECLINED, false)
            .apply()
    }

    fun markDeclined() {
        prefs.edit()
            .putBoolean(KEY_DECLINED, true)
            .putBoolean(KEY_AGREED, false)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "privacy_consent"
        private const val KEY_AGREED = "agreed"
        private const val KEY_DECLINED = "declined"
    }
}
