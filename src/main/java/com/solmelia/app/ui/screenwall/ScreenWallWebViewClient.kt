/*
 * Handles a screen-wall tile's WebView events. Every request goes to the asset loader first.
 * Remote pages get the runtime installed when they finish loading. Main-frame load errors are
 * reported to onTileState as a failed state for this tile's instance id. Like
 * ScreenWallChromeClient, it installs the runtime through the applied installer with the preset in
 * a one-slot resolution array, so the runtime can be installed from both callbacks.
 */
package com.solmelia.app.ui.screenwall

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

internal class ScreenWallWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val applied: ScreenWallWebViewApplied,
    private val latestResolution: Array<ScreenWallResolutionPreset?>,
    private val onTileState: (Int, String, String, String, Boolean) -> Unit,
    private val instanceId: Int,
) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        // A null request or URL yields null, so the WebView loads normally; otherwise the asset
        // loader decides whether to answer from local content.
        return request?.url?.let(assetLoader::shouldInterceptRequest)
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        // Only remote screen-wall URLs get the runtime; other pages finish without it.
        if (url.isScreenWallRemoteUrl()) {
            applied.installRuntime(view, latestResolution[0])
        }
    }

    @Suppress("kotlin:S1172")
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Subresource failures are ignored; only a failing main document marks the tile failed.
        if (request?.isForMainFrame == true) {
            // Passes instance id, "failed", an empty string, the message and false; a missing or
            // blank error description falls back to a fixed failure message.
            onTileState(
                instanceId,
                "failed",
                "",
                error?.description?.toString().orEmpty().ifBlank { "远程页面加载失败" },
                false,
            )
        }
    }
}
