/*
 * Caches the latest decoded preview frame per instance, taken by running script in a WebView that
 * returns an image data URL. A per-instance generation counter, bumped by clear, lets capture drop
 * results that finish after a clear.
 */
package com.solmelia.app.ui.screenwall

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.WebView

internal object ScreenWallPreviewFrameStore {
    private val frames = mutableMapOf<Int, Bitmap>()
    private val generations = mutableMapOf<Int, Int>()

    fun latest(instanceId: Int): Bitmap? = frames[instanceId]

    fun capture(instanceId: Int, webView: WebView) {
        // Snapshot taken at request time; e.g. capture starts at 0, clear raises it to 1, and the
        // late result is ignored.
        val generation = generations[instanceId] ?: 0
        webView.evaluateJavascript(screenWallCaptureFrameJs()) { raw ->
            // Ignore frames captured before the last clear()
            if ((generations[instanceId] ?: 0) != generation) return@evaluateJavascript
            val dataUrl = parseJsString(raw)
            if (dataUrl == null || !dataUrl.startsWith("data:image/", ignoreCase = true)) return@evaluateJavascript
            val comma = dataUrl.indexOf(',')
            // Requires a non-empty prefix before the comma and at least one payload character
            // after it.
            if (comma <= 0 || comma >= dataUrl.lastIndex) return@evaluateJavascript
            val bytes = runCatching {
                Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)
            }.getOrNull() ?: return@evaluateJavascript
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@evaluateJavascript
            frames[instanceId] = bitmap
        }
    }

    fun clear(instanceId: Int) {
        frames.remove(instanceId)
        generations[instanceId] = (generations[instanceId] ?: 0) + 1
    }
}
