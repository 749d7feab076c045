/*
 * Holds one URL from an offer until the next consume, which clears it and returns the fallback
 * when it is blank.
 */
package com.solmelia.app.ui.navigation

object WebViewLaunchCoordinator {
    @Volatile
    private var pendingUrl: String? = null

    fun offer(url: String) {
        pendingUrl = url.trim()
    }

    fun consume(fallback: String): String {
        val value = pendingUrl?.trim().orEmpty()
        pendingUrl = null
        return value.ifBlank { fallback }
    }
}
