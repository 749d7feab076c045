/*
 * Relays reports from page script, parsed from JSON, to the onState callback.
 */
package com.solmelia.app.ui.screenwall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

internal class ScreenWallJsBridge(private val onState: (Int, String, String, String, Boolean) -> Unit) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun report(instanceId: String, payload: String) {
        // Reports with a non-numeric id or unparsable JSON are dropped without calling onState.
        val id = instanceId.toIntOrNull() ?: return
        val json = runCatching { JSONObject(payload) }.getOrNull() ?: return
        // Interface calls arrive off the main thread, so onState is posted to the main looper.
        mainHandler.post {
            onState(
                id,
                json.optString("status", "idle"),
                json.optString("errorCode", ""),
                json.optString("errorMsg", ""),
                json.jsonFlag("hasVideo"),
            )
        }
    }
}
