/*
 * Shows an external URL full screen in an in-app WebView, with a loading overlay, an error panel
 * with a retry button, and a back action that steps through the WebView's history before leaving.
 * The composable trims the URL and waits one frame. It then mounts an AndroidView whose factory
 * builds the WebView, configures it and starts the load through loadExternalUrl. The WebViewClient
 * and WebChromeClient write into Compose state (progress, hasError), and that state decides
 * whether the overlay or the error panel is drawn over the page. Retrying bumps reloadKey, which
 * destroys the current WebView and builds a fresh one; links whose scheme is not http, https or
 * about go to handleNonHttpUrl.
 */
package com.solmelia.app.ui.components

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.solmelia.app.ui.navigation.buildWebViewHashBootstrapHtml
import com.solmelia.app.ui.navigation.isWebViewHashBootstrapUrl
import com.solmelia.app.ui.navigation.needsWebViewHashBootstrap
import com.solmelia.app.ui.navigation.webViewHashBootstrapBaseUrl
import com.solmelia.app.ui.theme.AppStatusBarStyle
import com.solmelia.app.ui.theme.appPageGradient
import com.solmelia.app.ui.theme.gradientTop
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ExternalWebViewScreen(url: String, onBack: () -> Unit) {
    // The URL is trimmed once per url, and the state below is keyed on this value, so a new URL
    // starts at progress 0 with no error.
    val safeUrl = remember(url) { url.trim() }
    // Holds the live WebView so the back action can ask about its history; the factory sets it and
    // onRelease clears it.
    val webViewRef = remember(safeUrl) { mutableStateOf<WebView?>(null) }
    // Only the retry button changes this; a new value resets webViewMounted and re-keys the
    // AndroidView, so a brand-new WebView is built.
    var reloadKey by remember(safeUrl) { mutableIntStateOf(0) }
    // Only the clients raise this, and only retry resets it; 100 means finished or failed, and
    // that hides the loading overlay.
    var progress by remember(safeUrl) { mutableIntStateOf(0) }
    var hasError by remember(safeUrl) { mutableStateOf(false) }
    // Keyed on reloadKey as well, so on retry it is false again and the old WebView leaves
    // composition before the new one is created.
    var webViewMounted by remember(safeUrl, reloadKey) { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // For example, after following two links inside the page, two back presses walk the history
    // and the third calls onBack.
    val handleBack: () -> Unit = {
        val webView = webViewRef.value
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            onBack()
        }
    }
    // The WebView is created on a later frame, so the first frame shows only the gradient and the
    // loading overlay.
    LaunchedEffect(safeUrl, reloadKey) {
        // 等待下一帧再创建 WebView
        withFrameNanos { }
        webViewMounted = true
    }
    BackHandler { handleBack() }
    DisposableEffect(lifecycleOwner, safeUrl) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> Unit
                Lifecycle.Event.ON_PAUSE -> Unit
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    AppStatusBarStyle(
        darkIcons = true,
        statusBarColor = Color.Transparent,
    )
    val showLoading = safeUrl.isNotBlank() && progress < 100 && !hasError
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appPageGradient()),
        contentAlignment = Alignment.TopStart,
    ) {
        // A blank or whitespace-only url never creates a WebView and shows only a fixed message.
        if (safeUrl.isBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("无法打开页面", color = inkText)
            }
        } else if (webViewMounted) {
            // A change to either key disposes this AndroidView, which runs onRelease on the old
            // WebView and calls factory again for a new one.
            key(safeUrl, reloadKey) {
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            fitsSystemWindows = false
                            webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    request: WebResourceRequest?,
                                ): Boolean {
                                    // Returning true stops the WebView from loading the link
                                    // itself; this overload reads the URL from the request.
                                    return handleNonHttpUrl(view, request?.url?.toString().orEmpty())
                                }

                                @Suppress("DEPRECATION")
                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    url: String?,
                                ): Boolean {
                                    // This deprecated overload takes the raw string and routes it
                                    // through the same check.
                                    return handleNonHttpUrl(view, url.orEmpty())
                                }

                                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                    // A new navigation clears the error flag but leaves progress
                                    // alone, so the overlay does not come back for later in-page
                                    // navigations.
                                    hasError = false
                                }

                                override fun onPageFinished(view: WebView?, url: String?) {
                                    // Pages for which isWebViewHashBootstrapUrl is true do not
                                    // mark loading as complete. The progress < 100 check skips a
                                    // redundant state write.
                                    if (isWebViewHashBootstrapUrl(url).not() && progress < 100) {
                                        progress = 100
                                    }
                                }

                                override fun onReceivedError(
                                    view: WebView?,
                                    request: WebResourceRequest?,
                                    error: WebResourceError?,
                                ) {
                                    // Only main-frame failures show the error panel; a failed
                                    // image or script inside the page is ignored. Setting progress
                                    // to 100 keeps the overlay from sitting over the panel.
                                    if (request?.isForMainFrame == true) {
                                        hasError = true
                                        progress = 100
                                    }
                                }

                                @Suppress("DEPRECATION")
                                override fun onReceivedError(
                                    view: WebView?,
                                    errorCode: Int,
                                    description: String?,
                                    failingUrl: String?,
                                ) {
                                }
                            }
                            webChromeClient = object : WebChromeClient() {
                                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                    // Progress only moves upward: reports of 30 and then 20 leave
                                    // it at 30. Reports are ignored while the current URL passes
                                    // isWebViewHashBootstrapUrl.
                                    if (!isWebViewHashBootstrapUrl(view?.url) && newProgress > progress) {
                                        progress = newProgress
                                    }
                                }
                            }
                            // Settings and clients are in place before the first load call, so
                            // they apply to that load.
                            configureExternalWebView(this)
                            loadExternalUrl(this, safeUrl)
                            // Stored only after the load has started; handleBack reads it.
                            webViewRef.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { webView -> webView.onResume() },
                    onRelease = { webView ->
                        webView.onPause()
                        webView.stopLoading()
                        webView.loadUrl("about:blank")
                        webView.destroy()
                        if (webViewRef.value == webView) {
                            // Cleared only if the state still points at this instance, so
                            // releasing an old WebView after a newer one has been stored keeps the
                            // newer reference.
                            webViewRef.value = null
                        }
                    },
                )
            }
        }

        // Later children of the Box draw above earlier ones, so the overlay covers the WebView
        // until progress reaches 100.
        if (showLoading) {
            AppPageLoading(modifier = Modifier
                .fillMaxSize()
                .background(appPageGradient()))
        }
        // Drawn last, so the panel covers both the page and any overlay.
        if (hasError) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(appPageGradient())
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("页面加载失败", color = inkText)
                    Text("请检查网络后重试", color = subText)
                    // Setting progress back to 0 makes showLoading true again, and the reloadKey
                    // bump replaces the WebView.
                    TextButton(
                        onClick = {
                            hasError = false
                            progress = 0
                            reloadKey += 1
                        },
                        content = { Text("重新加载") },
                    )
                }
            }
        }
    }
}

private fun handleNonHttpUrl(view: WebView?, url: String): Boolean {
    if (url.isBlank()) return false
    // A parse failure or a URL with no scheme gives an empty string, which falls through to
    // external handling.
    val scheme = runCatching { Uri.parse(url).scheme }.getOrNull()?.lowercase().orEmpty()
    if (scheme == "http" || scheme == "https" || scheme == "about") return false
    view?.context?.let { context ->
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK lets startActivity succeed even when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // runCatching absorbs failures such as no app handling the scheme; the method still
            // returns true, so such a link is simply not opened anywhere.
            context.startActivity(intent)
        }
    }
    return true
}

private fun configureExternalWebView(webView: WebView) {
    // Matches the top of the page gradient, so the empty WebView does not flash a different color
    // before content paints.
    webView.setBackgroundColor(gradientTop.toArgb())
    webView.isVerticalScrollBarEnabled = true
    webView.isHorizontalScrollBarEnabled = false
    webView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
    // CookieManager is a single instance for the whole process, while the third-party cookie
    // choice applies only to this WebView.
    CookieManager.getInstance().apply {
        setAcceptCookie(true)
        setAcceptThirdPartyCookies(webView, true)
    }
    webView.settings.apply {
        defaultTextEncodingName = "utf-8"
        loadsImagesAutomatically = true
        domStorageEnabled = true
        javaScriptEnabled = true
        javaScriptCanOpenWindowsAutomatically = true
        // Together with useWideViewPort, the page is laid out at its declared viewport width and
        // then zoomed out to fit the screen.
        loadWithOverviewMode = true
        useWideViewPort = true
        // Pinch zoom works without the on-screen zoom buttons.
        builtInZoomControls = true
        displayZoomControls = false
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        cacheMode = WebSettings.LOAD_DEFAULT
        mediaPlaybackRequiresUserGesture = false
        // File and content URIs cannot be loaded from within the WebView.
        allowFileAccess = false
        allowContentAccess = false
    }
}

/**
 * The URL is trimmed again here; an empty result returns without loading anything.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun loadExternalUrl(webView: WebView, fullUrl: String) {
    val safeUrl = fullUrl.trim()
    if (safeUrl.isEmpty()) return
    // When needsWebViewHashBootstrap is true, the HTML from buildWebViewHashBootstrapHtml is
    // loaded under the base URL from webViewHashBootstrapBaseUrl instead of fetching the URL
    // directly.
    if (needsWebViewHashBootstrap(safeUrl)) {
        webView.loadDataWithBaseURL(
            webViewHashBootstrapBaseUrl(safeUrl),
            buildWebViewHashBootstrapHtml(safeUrl),
            "text/html",
            "utf-8",
            null,
        )
    } else {
        webView.loadUrl(safeUrl)
    }
}
