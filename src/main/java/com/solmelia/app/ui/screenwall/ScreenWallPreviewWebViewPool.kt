/*
 * Keeps screen-wall preview WebViews for up to a minute after release so the same instance id can
 * pick its view back up. registerActive records live views, which captureAll snapshots into
 * ScreenWallPreviewFrameStore. release either destroys a view or parks it behind a main-looper
 * expiry timer, and take removes a parked view, cancelling its timer, then hands it back or
 * destroys it. The maps have no locking.
 */
package com.solmelia.app.ui.screenwall

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView

internal object ScreenWallPreviewWebViewPool {
    private val handler = Handler(Looper.getMainLooper())
    private val retained = mutableMapOf<Int, RetainedWebView>()
    private val active = mutableMapOf<Int, WebView>()
    // IDs released with releaseNow while still active: their next release destroys the WebView
    // instead of retaining it.
    private val forceReleaseIds = mutableSetOf<Int>()

    fun take(instanceId: Int, canReuse: Boolean): RetainedTake {
        // With no parked view, the result is an empty RetainedTake with expired false.
        val item = retained.remove(instanceId) ?: return RetainedTake()
        item.cancel()
        // A parked view is handed back only when the caller allows reuse and the view is neither
        // destroyed nor past its deadline.
        if (canReuse && !item.destroyed && !item.expired()) {
            return RetainedTake(webView = item.webView)
        }
        // This is read before destroy so the caller can tell an expired view from a refused reuse.
        val expired = item.expired()
        item.destroy()
        return RetainedTake(expired = expired)
    }

    fun registerActive(instanceId: Int, webView: WebView) {
        active[instanceId] = webView
    }

    fun captureAll() {
        for ((instanceId, webView) in active) {
            ScreenWallPreviewFrameStore.capture(instanceId, webView)
        }
    }

    fun release(instanceId: Int, webView: WebView, retain: Boolean) {
        // The identity check stops a stale view's release from unregistering a newer view under
        // the same id.
        if (active[instanceId] === webView) active.remove(instanceId)
        if (!retain || forceReleaseIds.remove(instanceId)) {
            ScreenWallPreviewFrameStore.clear(instanceId)
            destroyWebView(webView)
            return
        }
        retained.remove(instanceId)?.destroy()
        val item = RetainedWebView(instanceId, webView)
        retained[instanceId] = item
        item.schedule {
            // The timer acts only if this item is still the one parked, because take or a later
            // release may have removed or replaced it.
            if (retained[instanceId] === item) {
                retained.remove(instanceId)
                item.destroy()
            }
        }
    }

    fun releaseNow(instanceId: Int) {
        ScreenWallPreviewFrameStore.clear(instanceId)
        retained.remove(instanceId)?.destroy()
        val activeWebView = active[instanceId]
        if (activeWebView != null) {
            forceReleaseIds.add(instanceId)
            // The active view is not destroyed here: its page is told to disconnect, and its next
            // release destroys it.
            activeWebView.evaluateJavascript(screenWallDisconnectJs(), null)
        } else {
            forceReleaseIds.remove(instanceId)
        }
    }

    private fun destroyWebView(webView: WebView) {
        runCatching { webView.evaluateJavascript(screenWallDisconnectJs(), null) }
        runCatching { webView.onPause() }
        runCatching { webView.stopLoading() }
        runCatching { webView.loadUrl("about:blank") }
        runCatching { webView.destroy() }
    }

    data class RetainedTake(
        val webView: WebView? = null,
        val expired: Boolean = false
    )

    private class RetainedWebView(
        private val instanceId: Int,
        val webView: WebView
    ) {
        var destroyed: Boolean = false
            private set
        private var expiresAtMs: Long = 0L
        private var releaseRunnable: Runnable? = null

        fun schedule(onExpired: () -> Unit) {
            cancel()
            expiresAtMs = SystemClock.elapsedRealtime() + IdleMs
            releaseRunnable = Runnable { onExpired() }
            handler.postDelayed(releaseRunnable!!, IdleMs)
        }

        /**
         * A zero deadline means the view was never scheduled, so it is not expired.
         */
        fun expired(): Boolean =
            expiresAtMs > 0L && SystemClock.elapsedRealtime() >= expiresAtMs

        fun cancel() {
            releaseRunnable?.let(handler::removeCallbacks)
            releaseRunnable = null
        }

        fun destroy() {
            // This guard makes repeated calls destroy only once.
            if (destroyed) return
            destroyed = true
            cancel()
            ScreenWallPreviewFrameStore.clear(instanceId)
            destroyWebView(webView)
        }
    }

    private const val IdleMs = 60 * 1000L
}
