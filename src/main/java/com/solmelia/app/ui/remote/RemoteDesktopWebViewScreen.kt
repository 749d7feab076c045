/*
 * Shows a remote desktop session in a full-screen, landscape WebView inside Compose. The page is
 * bootstrap HTML loaded under the asset origin, and WebViewAssetLoader serves its files. The
 * screen gets its launch data once from RemoteSessionCoordinator and mounts the WebView after the
 * first frame. A close URL from the page calls requestPortraitExit, which disconnects the page,
 * blanks the view, asks for portrait and sets closeRequested. Two effects then call onBack once:
 * when the orientation turns portrait, or after a fallback delay. The system bar colours and
 * visibility are changed on entry and put back on dispose.
 */
package com.solmelia.app.ui.remote

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import com.solmelia.app.ui.util.findActivity
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Used if the device never reports portrait, for example when rotation is locked, so that onBack
 * still runs after 1.6 s.
 */
private const val RemoteExitPortraitFallbackDelayMillis = 1600L

@Composable
fun RemoteDesktopWebViewScreen(
  handoffId: String,
  onBack: () -> Unit,
) {
  val context = LocalContext.current
  val configuration = LocalConfiguration.current
  val activity = context.findActivity()
  // Kept across recompositions, so the coordinator is asked only once for each handoffId; a null
  // result shows the expired-session text instead of a WebView.
  val launch = remember(handoffId) { RemoteSessionCoordinator.consume(handoffId) }
  val assetLoader =
    remember(context) {
      // Maps requests under /assets/ on the remote asset domain to the app's bundled assets, so
      // relative paths in the bootstrap page resolve locally.
      WebViewAssetLoader.Builder()
        .setDomain(RemoteDesktopLaunch.RemoteAssetDomain)
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context.applicationContext))
        .build()
    }
  // Holds the live WebView so that the dispose and exit paths can run the disconnect script on it.
  val webViewRef = remember { mutableStateOf<WebView?>(null) }
  val webViewMounted = remember { mutableStateOf(false) }
  val pageFailed = remember { mutableStateOf(false) }
  // Once true, the WebView branch leaves composition, which triggers onRelease, and the error text
  // is hidden.
  val closeRequested = remember { mutableStateOf(false) }
  // Keeps onBack to one call, since both close effects below can fire.
  val backDispatched = remember { mutableStateOf(false) }

  // Mount the WebView only after the first frame has been drawn.
  LaunchedEffect(Unit) {
    withFrameNanos { }
    webViewMounted.value = true
  }

  // Keyed on orientation so it runs again when the rotation to portrait arrives. With no activity
  // there is nothing to rotate, so back is sent at once.
  LaunchedEffect(closeRequested.value, configuration.orientation) {
    if (closeRequested.value && (activity == null || configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
      dispatchBackOnce(onBack, backDispatched)
    }
  }

  // A change of key cancels the pending delay, so the fallback fires only while a close is still
  // requested.
  LaunchedEffect(closeRequested.value) {
    if (closeRequested.value) {
      delay(RemoteExitPortraitFallbackDelayMillis)
      dispatchBackOnce(onBack, backDispatched)
    }
  }

  DisposableEffect(activity) {
    if (activity == null) {
      return@DisposableEffect onDispose { }
    }

    val window = activity.window
    // Saved here so that onDispose can put back the colours the screen had before.
    val previousStatusBarColor = window.statusBarColor
    val previousNavigationBarColor = window.navigationBarColor
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    // onDispose sets portrait rather than the earlier requested orientation.
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    window.statusBarColor = Color.Black.toArgb()
    window.navigationBarColor = Color.Black.toArgb()
    // The bars stay hidden, but a swipe shows them for a short time.
    insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    insetsController.hide(WindowInsetsCompat.Type.systemBars())

    onDispose {
      // Ends the session even when the screen is left without the page's close URL.
      webViewRef.value?.let(::disconnectRemoteSession)
      insetsController.show(WindowInsetsCompat.Type.systemBars())
      activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      window.statusBarColor = previousStatusBarColor
      window.navigationBarColor = previousNavigationBarColor
    }
  }

  BackHandler(enabled = false) {
    requestPortraitExit(activity, closeRequested, webViewRef)
  }

  Box(
    modifier =
      Modifier
        .fillMaxSize()
        .background(Color.Black),
    contentAlignment = Alignment.Center,
  ) {
    when {
      launch == null -> {
        Text(
          text = "远程会话已失效，请重新进入",
          color = Color.White,
          modifier = Modifier.padding(24.dp),
        )
      }

      webViewMounted.value && !closeRequested.value -> {
        AndroidView(
          modifier = Modifier.fillMaxSize(),
          factory = { viewContext ->
            WebView(viewContext).apply {
              layoutParams =
                ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT,
                )
              setBackgroundColor(Color.Black.toArgb())
              isVerticalScrollBarEnabled = false
              isHorizontalScrollBarEnabled = false
              overScrollMode = View.OVER_SCROLL_NEVER
              webViewClient =
                remoteWebViewClient(
                  assetLoader = assetLoader,
                  expectedRemoteUrl = launch.remotePageUrl(),
                  onCloseRequested = {
                    requestPortraitExit(activity, closeRequested, webViewRef)
                  },
                  onMainFrameError = { pageFailed.value = true },
                )
              webChromeClient = WebChromeClient()
              configureRemoteWebView(this)
              // Together with LOAD_NO_CACHE, this makes each session fetch fresh content.
              clearCache(true)
              // The base URL puts the document on the asset origin, so its relative requests go
              // through shouldInterceptRequest to the asset loader.
              loadDataWithBaseURL(
                "${RemoteDesktopLaunch.RemoteAssetOrigin}/assets/ty-self-remote/bootstrap.html",
                launch.bootstrapHtml(),
                "text/html",
                "utf-8",
                null,
              )
              webViewRef.value = this
            }
          },
          onRelease = { view ->
            disconnectRemoteSession(view)
            view.onPause()
            view.stopLoading()
            view.loadUrl("about:blank")
            view.destroy()
            if (webViewRef.value === view) {
              // The identity check keeps a newer WebView from being cleared by the release of an
              // old one.
              webViewRef.value = null
            }
          },
          update = { view ->
            view.onResume()
          },
        )
      }
    }

    // Drawn over the black box, and only when a main-frame load has failed.
    if (pageFailed.value && !closeRequested.value) {
      Text(
        text = "远程页面加载失败",
        color = Color.White,
        modifier = Modifier.padding(24.dp),
      )
    }
  }
}

/**
 * For example, if portrait arrives after 300 ms, back is sent then, and the 1600 ms fallback later
 * does nothing.
 */
private fun dispatchBackOnce(
  onBack: () -> Unit,
  backDispatched: MutableState<Boolean>,
) {
  if (backDispatched.value) return
  backDispatched.value = true
  onBack()
}

/**
 * Repeated calls do nothing once closeRequested is set. The disconnect script is queued before the
 * page is swapped for about:blank, and portrait is requested before the flag is set so that the
 * orientation effect can act.
 */
private fun requestPortraitExit(
  activity: Activity?,
  closeRequested: MutableState<Boolean>,
  webViewRef: MutableState<WebView?>,
) {
  if (closeRequested.value) return
  webViewRef.value?.let(::disconnectRemoteSession)
  webViewRef.value?.let(::prepareForRemoteClose)
  activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
  closeRequested.value = true
}

private fun remoteWebViewClient(
  assetLoader: WebViewAssetLoader,
  expectedRemoteUrl: String,
  onCloseRequested: () -> Unit,
  onMainFrameError: () -> Unit,
): WebViewClient {
  return object : WebViewClient() {
    override fun shouldInterceptRequest(
      view: WebView?,
      request: WebResourceRequest?,
    ): WebResourceResponse? {
      // URLs the asset loader does not handle return null, so the WebView loads them normally.
      return request?.url?.let(assetLoader::shouldInterceptRequest)
    }

    override fun shouldOverrideUrlLoading(
      view: WebView?,
      request: WebResourceRequest?,
    ): Boolean {
      // Returning true stops the WebView from loading the URL itself.
      return handleRemoteNavigation(view, request?.url?.toString().orEmpty(), onCloseRequested)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(
      view: WebView?,
      url: String?,
    ): Boolean {
      return handleRemoteNavigation(view, url.orEmpty(), onCloseRequested)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      // Only an exact string match with the expected remote page URL repaints the background.
      if (url == expectedRemoteUrl) {
        view?.setBackgroundColor(Color.Black.toArgb())
      }
    }

    override fun onReceivedError(
      view: WebView?,
      request: WebResourceRequest?,
      error: WebResourceError?,
    ) {
      // Errors in subresources are ignored; only a failed top-level document shows the failure
      // text.
      if (request?.isForMainFrame == true) {
        onMainFrameError()
      }
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
      view: WebView?,
      errorCode: Int,
      description: String?,
      failingUrl: String?,
    ) {
    }
  }
}

/**
 * Accepts cookies, including third-party ones, and turns on JavaScript, DOM storage and popups
 * while turning off file and content access.
 */
private fun configureRemoteWebView(webView: WebView) {
  val cookieManager = CookieManager.getInstance()
  cookieManager.setAcceptCookie(true)
  cookieManager.setAcceptThirdPartyCookies(webView, true)

  webView.settings.apply {
    defaultTextEncodingName = "utf-8"
    loadsImagesAutomatically = true
    domStorageEnabled = true
    javaScriptEnabled = true
    javaScriptCanOpenWindowsAutomatically = true
    loadWithOverviewMode = true
    useWideViewPort = true
    builtInZoomControls = false
    displayZoomControls = false
    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    cacheMode = WebSettings.LOAD_NO_CACHE
    // Lets media in the remote page start without a tap.
    mediaPlaybackRequiresUserGesture = false
    allowFileAccess = false
    allowContentAccess = false
  }
}

/**
 * Each step of the script is guarded and wrapped in try/catch, so a page without remoteDesktopApp
 * or _disconnect does nothing. The result is ignored because the callback is null.
 */
private fun disconnectRemoteSession(webView: WebView) {
  webView.evaluateJavascript(
    "try{window.remoteDesktopApp&&window.remoteDesktopApp._disconnect&&window.remoteDesktopApp._disconnect()}catch(e){}",
    null,
  )
}

/**
 * Hides the view and unloads the page so that nothing of the remote page stays visible during the
 * rotation.
 */
private fun prepareForRemoteClose(webView: WebView) {
  webView.setBackgroundColor(Color.Black.toArgb())
  webView.alpha = 0f
  webView.visibility = View.GONE
  webView.stopLoading()
  webView.loadUrl("about:blank")
}

private fun handleRemoteNavigation(
  view: WebView?,
  url: String,
  onCloseRequested: () -> Unit,
): Boolean {
  if (url.isBlank()) return false
  if (url.startsWith(RemoteDesktopLaunch.RemoteCloseUrl, ignoreCase = true)) {
    view?.let(::prepareForRemoteClose)
    onCloseRequested()
    return true
  }

  // A parse failure or a missing scheme gives an empty string, which goes to the external-app
  // path.
  val scheme = runCatching { Uri.parse(url).scheme }.getOrNull()?.lowercase(Locale.ROOT).orEmpty()
  if (scheme == "http" || scheme == "https" || scheme == "about") {
    return false
  }

  // Other schemes are handed to an external app.
  view?.context?.let { context ->
    runCatching {
      // NEW_TASK lets the start work when the view's context is not an Activity, and runCatching
      // drops the failure when no app handles the URL.
      context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        },
      )
    }
  }
  // Returns true even if no app opened the URL, so the WebView never tries to load a non-web
  // scheme.
  return true
}
