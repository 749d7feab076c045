/*
 * Watches load progress in a screen-wall WebView and installs the runtime once a remote page
 * reaches full progress.
 */
package com.solmelia.app.ui.screenwall

import android.webkit.WebChromeClient
import android.webkit.WebView

/** 远程页加载完成后注入运行时. */
internal class ScreenWallChromeClient(
    private val applied: ScreenWallWebViewApplied,
    private val latestResolution: Array<ScreenWallResolutionPreset?>,
) : WebChromeClient() {
    @Suppress("kotlin:S1172")
    override fun onProgressChanged(
        view: WebView?,
        newProgress: Int,
    ) {
        if (newProgress >= 100 && view?.url.isScreenWallRemoteUrl()) {
            // latestResolution is a one-slot array read at call time, so the preset stored there
            // last is used, and it may be null.
            applied.installRuntime(view, latestResolution[0])
        }
    }
}
