/*
 * Shows one tutorial's detail page by collecting the view model's state and showing a loading
 * indicator, a message, or a WebView. When a detail is present, its fields become one
 * self-contained HTML page that is loaded into the WebView. Text fields and the cover URL are
 * HTML-escaped, and server-relative prefixes duplicated in front of absolute URLs are removed. The
 * body content is inserted as HTML markup.
 */
package com.solmelia.app.ui.profile

import android.graphics.Color as AndroidColor
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.TutorialDetail
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.util.resolveImageUrl

@Composable
fun TutorialDetailScreen(
    onBack: () -> Unit,
    model: TutorialDetailViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so state updates are only gathered while the screen is at
    // least started.
    val state by model.state.collectAsStateWithLifecycle()
    MessageHost(model)
    SubPageScaffold(title = "教程详情", onBack = onBack) { modifier ->
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Branch order matters: loading wins even if an older detail is still held. With no
            // detail and no loading, the error text shows, or a fixed fallback message if the
            // error is null.
            when {
                state.loading -> AppPageLoading()
                state.detail != null -> TutorialDetailWebView(state.detail, Modifier.fillMaxSize())
                else -> Text(state.error ?: "暂无详情", color = mutedText, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun TutorialDetailWebView(detail: TutorialDetail?, modifier: Modifier = Modifier) {
    // A null detail renders nothing, so the WebView is never created in that case.
    val item = detail ?: return
    val html = buildTutorialHtml(item)
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // passing it to another app.
                webViewClient = WebViewClient()
                // The view is transparent, so the page's transparent html/body lets the Compose
                // background show around the white card.
                setBackgroundColor(AndroidColor.TRANSPARENT)
                settings.defaultTextEncodingName = "utf-8"
                settings.loadsImagesAutomatically = true
                settings.domStorageEnabled = true
                // With JavaScript off, only static markup and CSS from the body render; any
                // scripts in the content do not run.
                settings.javaScriptEnabled = false
            }
        },
        update = {
            it.loadDataWithBaseURL(
                "https://admin.example",
                html,
                "text/html",
                "utf-8",
                null,
            )
        },
    )
}

/**
 * Fields are escaped before insertion into text or attributes, except the body, which is meant to
 * carry its own markup.
 */
private fun buildTutorialHtml(detail: TutorialDetail): String {
    // A null or blank title falls back to the same fixed title used by the scaffold.
    val title = escapeHtml(detail.title?.takeIf { it.isNotBlank() } ?: "教程详情")
    val category = escapeHtml(detail.categoryTitle.orEmpty().trim())
    val publishedAt = escapeHtml(detail.createdAt.orEmpty())
    // The cover is cleaned, resolved, then escaped because it lands inside a quoted src attribute.
    // An empty result drops the img tag below.
    val coverImage = escapeHtml(resolveImageUrl(cleanDuplicatedPublicRoot(detail.coverImage)).orEmpty())
    val body = cleanDuplicatedPublicRoot(detail.content).orEmpty().ifBlank { "<p>暂无内容</p>" }
    // A null count gives an empty string and no footer. A count of 0 still yields a footer line.
    val viewText = detail.viewCount?.let { "浏览次数: $it" }.orEmpty()
    // trimIndent strips the shared leading indentation. Omitted optional parts leave only empty
    // lines, which do not affect rendering.
    return """
        <!doctype html>
        <html>
        <head>
          <meta charset="utf-8" />
          <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0" />
          <style>
            html, body {
              margin: 0;
              padding: 0;
              background: transparent;
              color: #334155;
              font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", sans-serif;
            }
            body {
              padding: 8px 15px 24px;
              box-sizing: border-box;
            }
            .card {
              background: #ffffff;
              border-radius: 16px;
              padding: 18px;
              box-shadow: 0 2px 10px rgba(15, 23, 42, 0.06);
              box-sizing: border-box;
            }
            .category {
              display: inline-block;
              font-size: 11px;
              color: #0369a1;
              background: #e0f2fe;
              padding: 2px 8px;
              border-radius: 4px;
              margin-bottom: 8px;
            }
            .title {
              margin: 0 0 10px;
              font-size: 22px;
              line-height: 1.35;
              font-weight: 700;
              color: #333333;
            }
            .time {
              margin-bottom: 14px;
              font-size: 13px;
              color: #999999;
            }
            .cover {
              display: block;
              width: 100%;
              height: auto;
              border-radius: 12px;
              margin: 0 0 18px;
            }
            .content {
              font-size: 16px;
              line-height: 1.75;
              word-break: break-word;
              overflow-wrap: anywhere;
              white-space: normal;
            }
            .content img {
              max-width: 100% !important;
              height: auto !important;
              border-radius: 8px;
            }
            .content p {
              margin: 0 0 12px;
            }
            .content h1, .content h2, .content h3 {
              color: #1a2b5c;
              font-weight: 600;
              margin: 16px 0 10px;
            }
            .content a {
              color: #f57c00;
              text-decoration: underline;
            }
            .footer {
              margin-top: 24px;
              padding-top: 14px;
              border-top: 1px solid #eeeeee;
              font-size: 13px;
              color: #999999;
            }
          </style>
        </head>
        <body>
          <div class="card">
            ${if (category.isNotBlank()) """<span class="category">$category</span>""" else ""}
            <h1 class="title">$title</h1>
            <div class="time">$publishedAt</div>
            ${if (coverImage.isNotBlank()) """<img class="cover" src="$coverImage" />""" else ""}
            <div class="content">$body</div>
            ${if (viewText.isNotBlank()) """<div class="footer">${escapeHtml(viewText)}</div>""" else ""}
          </div>
        </body>
        </html>
    """.trimIndent()
}

/**
 * Null or blank input is returned unchanged, so callers still see null where the field was absent.
 */
private fun cleanDuplicatedPublicRoot(value: String?): String? {
    if (value.isNullOrBlank()) return value
    val base = "https://admin.example".removeSuffix("/").replace(Regex("/api$"), "")
    return value
        .replace("${base}http://", "http://")
        .replace("${base}https://", "https://")
}

/**
 * "&" is replaced first. If it came later, the "&lt;" produced for "<" would turn into "&amp;lt;"
 * and show literally on the page.
 */
private fun escapeHtml(value: String): String {
    return value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")
}
