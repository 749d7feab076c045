/*
 * Shows one marketing article in a WebView and shows a loading or error state while no article is
 * available. The screen reads loading, detail and error state from the view model. When a detail
 * arrives, buildArticleHtml turns it into one standalone HTML page. It escapes the title, the date
 * and the view count, and it inserts the article body as raw markup. Before building the page, the
 * cover and body URLs are cleaned of a doubled origin prefix. The WebView is created once. Each
 * time update runs, it reloads the page against a fixed base URL, so relative image paths in the
 * body resolve against that origin.
 */
package com.solmelia.app.ui.home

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
import com.solmelia.app.data.remote.dto.MarketingDetail
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.util.resolveImageUrl

@Composable
fun ArticleDetailScreen(
    onBack: () -> Unit,
    model: ArticleDetailViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen does not react to
    // state changes in the background.
    val state by model.state.collectAsStateWithLifecycle()
    MessageHost(model)

    SubPageScaffold(
        title = "活动详情",
        onBack = onBack,
    ) { contentModifier ->
        Box(
            modifier = contentModifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Branch order matters. While loading is true, the spinner replaces any earlier
            // detail. The error text appears only when nothing is loading and there is no detail.
            // A null error falls back to the placeholder text.
            when {
                state.loading -> {
                    AppPageLoading()
                }

                state.detail != null -> {
                    // A property delegated with "by" cannot be smart-cast, so the detail is passed
                    // as nullable and checked again in the callee.
                    ArticleDetailWebView(
                        detail = state.detail,
                        modifier = Modifier.fillMaxSize(),
                    )
                }

                else -> {
                    Text(
                        text = state.error ?: "暂无详情",
                        color = mutedText,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

@Composable
private fun ArticleDetailWebView(
    detail: MarketingDetail?,
    modifier: Modifier = Modifier,
) {
    // With no detail, nothing is drawn and no WebView is created.
    if (detail == null) return

    val html = buildArticleHtml(detail)
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                // A plain WebViewClient makes link taps load inside this WebView instead of
                // leaving the app.
                webViewClient = WebViewClient()
                // The transparent view and the transparent CSS body let the screen background show
                // around the white card.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                settings.defaultTextEncodingName = "utf-8"
                settings.loadsImagesAutomatically = true
                settings.domStorageEnabled = true
                // The body HTML is inserted unescaped, so any scripts in it stay inert with
                // JavaScript off.
                settings.javaScriptEnabled = false
            }
        },
        update = { webView ->
            webView.loadDataWithBaseURL(
                "https://admin.portal.example",
                html,
                "text/html",
                "utf-8",
                null,
            )
        },
    )
}

private fun buildArticleHtml(detail: MarketingDetail): String {
    // A blank or null title becomes the default heading. The title is escaped because it is plain
    // text, not markup.
    val title = escapeHtml(detail.title.orEmpty().ifBlank { "活动详情" })
    val createdAt = escapeHtml(detail.createdAt.orEmpty())
    // A null cover ends up as an empty string, and no img tag is emitted.
    val cover = resolveImageUrl(cleanDuplicatedPublicRoot(detail.coverImage)).orEmpty()
    // The body stays raw HTML on purpose. An empty body becomes a placeholder paragraph.
    val content = cleanDuplicatedPublicRoot(detail.content).orEmpty().ifBlank { "<p>暂无内容</p>" }
    // For example, a view count of 12 gives "浏览次数: 12". A null count gives an empty string, and
    // the footer is omitted.
    val views = detail.viewCount?.let { "浏览次数: ${it}" }.orEmpty()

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
              color: #333333;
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
            .title {
              margin: 0 0 10px;
              font-size: 22px;
              line-height: 1.35;
              font-weight: 700;
              color: #1f2937;
            }
            .time {
              margin-bottom: 14px;
              font-size: 13px;
              color: #94a3b8;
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
              line-height: 1.8;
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
              margin: 0 0 14px;
            }
            .footer {
              margin-top: 24px;
              padding-top: 14px;
              border-top: 1px solid #eeeeee;
              font-size: 13px;
              color: #94a3b8;
            }
          </style>
        </head>
        <body>
          <div class="card">
            <h1 class="title">${title}</h1>
            <div class="time">${createdAt}</div>
            ${if (cover.isNotBlank()) "<img class=\"cover\" src=\"${escapeHtml(cover)}\" />" else ""}
            <div class="content">${content}</div>
            ${if (views.isNotBlank()) "<div class=\"footer\">${escapeHtml(views)}</div>" else ""}
          </div>
        </body>
        </html>
    """.trimIndent()
}

// Strips the public origin that the backend sometimes prepends to already absolute URLs.
private fun cleanDuplicatedPublicRoot(value: String?): String? {
    // Null and blank values are returned unchanged, so the orEmpty and ifBlank fallbacks of the
    // callers still apply.
    if (value.isNullOrBlank()) return value
    val origin = "https://admin.portal.example".removeSuffix("/").replace(Regex("/api$"), "")
    return value
        .replace("${origin}http://", "http://")
        .replace("${origin}https://", "https://")
}

/**
 * "&" must be replaced first; otherwise the "&lt;" made from "<" would turn into "&amp;lt;".
 */
private fun escapeHtml(value: String): String = value
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")
