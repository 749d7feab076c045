/*
 * Shows one agreement page inside a sub-page scaffold and picks one of two renderers. When a type
 * is given, it fetches the body from the agreement repository and shows it as HTML in a native
 * TextView. Otherwise it loads the given URL in a WebView. The fetched text stays null until the
 * request ends, and a loading view covers that time.
 */
package com.solmelia.app.auth

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.surfaceWhite

/**
 * 一键登录授权页点开的协议页。
 * agreementType 非空（"user" / "privacy"）时从协议接口取正文按 HTML 展示；否则用 WebView 打开 loadUrl。
 */
@Composable
fun AgreementProtocolScreen(
    title: String,
    agreementType: String?,
    loadUrl: String,
    onBack: () -> Unit,
) {
    // The scaffold supplies contentModifier for the area below its bar, and both branches apply it
    // so either renderer fills the same space.
    SubPageScaffold(title = title, onBack = onBack) { contentModifier ->
        if (agreementType != null) {
            AgreementContent(agreementType, contentModifier)
        } else {
            AgreementWebView(loadUrl, contentModifier)
        }
    }
}

@Composable
private fun AgreementContent(type: String, modifier: Modifier) {
    // Null while loading; a failed load shows an error text like the login protocol dialog.
    val content by produceState<String?>(null, type) {
        // produceState restarts whenever type changes. Any exception becomes a fixed error text,
        // so the page never stays stuck on loading. A blank but successful result is replaced with
        // the "no content" placeholder.
        value = try {
            ServiceLocator.agreementRepository.getContent(type).ifBlank { "暂无内容" }
        } catch (e: Exception) {
            "加载失败，请稍后再试"
        }
    }
    // The delegated state is copied into a local val so the null check smart-casts html for the
    // code below.
    val html = content
    if (html == null) {
        AppPageLoading(modifier)
        return
    }
    // The colour is read here, outside the factory, because the factory runs only once when the
    // TextView is created.
    val textColor = inkText.toArgb()
    Box(
        modifier
            .background(surfaceWhite)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(16.dp),
    ) {
        // The factory builds the TextView once. The update block runs again whenever html changes,
        // so new text replaces the old without a new view. FROM_HTML_MODE_COMPACT separates block
        // elements with single line breaks.
        AndroidView(
            factory = { ctx ->
                TextView(ctx).apply {
                    setTextColor(textColor)
                    textSize = 14f
                }
            },
            update = { tv -> tv.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun AgreementWebView(url: String, modifier: Modifier) {
    // Only the factory calls loadUrl, and there is no update block, so passing a different url on
    // recomposition does not reload the existing WebView.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to an external browser.
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        modifier = modifier.fillMaxSize(),
    )
}
