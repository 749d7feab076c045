/*
 * Drives the web preview for one screen-wall instance: it injects the preview runtime and
 * resolution scripts, then polls the page on the main looper and reports status, error code, error
 * message and video presence through onState. startPolling binds a view and starts a runnable that
 * posts itself again; stopPolling cancels it and drops the view, so probe results that arrive
 * later are discarded. The first probe that reports video triggers a one-time frame capture. That
 * capture can run again once video disappears or forgetCapturedFrame is called.
 */
package com.solmelia.app.ui.screenwall

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

internal class ScreenWallWebViewApplied(
    private val instanceId: Int,
    private val onState: (Int, String, String, String, Boolean) -> Unit
) {
    val bridge = ScreenWallJsBridge(onState)
    private val handler = Handler(Looper.getMainLooper())
    private var webView: WebView? = null
    private var polling = false
    private var capturedConnectedFrame = false
    var visible: Boolean = true
    var connectSeq: Int = 0
    var disconnectSeq: Int = 0
    var resolutionSeq: Int = 0
    var actionSeq: Int = 0

    fun attach(view: WebView) {
        this.webView = view
    }

    fun installRuntime(view: WebView?, resolution: ScreenWallResolutionPreset?) {
        // Falls back to the view bound by attach or startPolling. If neither exists, nothing is
        // injected.
        val wv = view ?: this.webView ?: return
        wv.evaluateJavascript(screenWallPreviewRuntimeJs(instanceId), null)
        wv.evaluateJavascript(screenWallResolutionJs(resolution), null)
    }

    fun startPolling(view: WebView) {
        this.webView = view
        // A second call while already polling only swaps the view, because posting again would run
        // two loops at once.
        if (polling) return
        polling = true
        handler.post(pollRunnable)
    }

    fun stopPolling() {
        polling = false
        capturedConnectedFrame = false
        handler.removeCallbacks(pollRunnable)
        webView = null
    }

    fun forgetCapturedFrame() {
        capturedConnectedFrame = false
    }

    // Probes the page every 200 ms; re-injects the runtime while the probe isn't ready.
    private val pollRunnable = object : Runnable {
        override fun run() {
            val wv = webView ?: return
            if (!polling) return
            wv.evaluateJavascript(screenWallPreviewProbeJs()) { raw ->
                if (!polling || webView !== wv) return@evaluateJavascript
                val probe = parseScreenWallPreviewProbe(raw)
                if (probe == null || !probe.optBoolean("ready", false)) {
                    wv.evaluateJavascript(screenWallPreviewRuntimeJs(instanceId), null)
                } else {
                    val hasVideo = probe.jsonFlag("hasVideo")
                    if (hasVideo && !capturedConnectedFrame) {
                        capturedConnectedFrame = true
                        ScreenWallPreviewFrameStore.capture(instanceId, wv)
                    } else if (!hasVideo) {
                        capturedConnectedFrame = false
                    }
                    onState(
                        instanceId,
                        probe.optString("status", "connecting"),
                        probe.optString("errorCode", ""),
                        probe.optString("errorMsg", ""),
                        hasVideo
                    )
                }
            }
            // The next tick is scheduled without waiting for this probe's result.
            if (polling) handler.postDelayed(this, 200)
        }
    }
}
