/*
 * Prepares links for an in-app WebView. It classifies a string as an activity H5 link. It moves a
 * ticket from a hash-route query into the query before '#'. It upserts from and navTop into both
 * the query before '#' and the hash route's query. For links containing '#',
 * webViewHashBootstrapBaseUrl gives the hash-free URL tagged with a marker, and
 * buildWebViewHashBootstrapHtml gives a page whose script calls location.replace() with the full
 * target. The private helpers split on '?' and '&', decode keys (falling back to the raw text),
 * and encode values with %20 for spaces.
 */
package com.solmelia.app.ui.navigation

import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.math.roundToInt

private const val APP_WEBVIEW_FROM = "app"

/** 标题栏基础高度 dp；navTop = statusBar(dp) + 此值 */
private const val APP_WEBVIEW_TITLE_BAR = 44

/**
 * Absolute http(s) URLs match case-insensitively, and hash routes must start with '/#/' or '#/'.
 * Null, blank or any other form gives false.
 */
fun isActivityH5Url(url: String?): Boolean {
    val u = url?.trim().orEmpty()
    if (u.isEmpty()) return false
    return u.startsWith("http://", ignoreCase = true) ||
        u.startsWith("https://", ignoreCase = true) ||
        u.startsWith("/#/") ||
        u.startsWith("#/")
}

/**
 * Only the exact 'marker=1' pair is searched for by isWebViewHashBootstrapUrl.
 */
private const val HASH_BOOTSTRAP_MARKER = "__ydboot"

/**
 * 将 `#/hash?ticket=` 中的 ticket 提升为 `#` 前的 URL query；
 * `#` 前已带 ticket 时保持不变。
 */
fun promoteHashTicketToQuery(rawUrl: String?): String {
    val trimmed = rawUrl?.trim().orEmpty()
    if (trimmed.isEmpty()) return trimmed
    val hashIdx = trimmed.indexOf('#')
    if (hashIdx < 0) return trimmed
    val base = trimmed.substring(0, hashIdx)
    val fragment = trimmed.substring(hashIdx + 1)
    val qIdx = fragment.indexOf('?')
    if (qIdx < 0) return trimmed
    val fragmentQuery = fragment.substring(qIdx + 1)
    val ticket = queryParam(fragmentQuery, "ticket")
    // queryParam already trims the value, so a whitespace-only ticket leaves the URL unchanged.
    if (ticket.isBlank()) return trimmed
    // 'ticket=' counts only right after '?' or '&', so a key such as 'xticket=' does not block
    // promotion.
    val baseHasTicket = Regex("[?&]ticket=").containsMatchIn(base)
    if (baseHasTicket) return trimmed
    val sep = if (base.contains('?')) '&' else '?'
    val enc = URLEncoder.encode(ticket, "UTF-8").replace("+", "%20")
    return base + sep + "ticket=" + enc + trimmed.substring(hashIdx)
}

fun appendAppWebViewParams(rawUrl: String?, navTop: Int): String {
    val trimmed = rawUrl?.trim().orEmpty()
    if (trimmed.isEmpty()) return trimmed
    val params = linkedMapOf(
        "from" to APP_WEBVIEW_FROM,
        "navTop" to navTop.toString(),
    )
    val hashIdx = trimmed.indexOf('#')
    if (hashIdx < 0) {
        return upsertQueryOnUrl(trimmed, params)
    }
    val base = trimmed.substring(0, hashIdx)
    val fragment = trimmed.substring(hashIdx + 1)
    return upsertQueryOnUrl(base, params) + "#" + upsertQueryOnHash(fragment, params)
}

/**
 * Divides px by density and rounds to dp, then adds the title bar; a zero or negative density
 * counts as 1. For example, 72 px at density 3 gives 24 + 44 = 68.
 */
fun appWebViewNavTop(statusBarHeightPx: Int, density: Float): Int {
    val statusBarDp = (statusBarHeightPx / (density.takeIf { it > 0f } ?: 1f)).roundToInt()
    return statusBarDp + APP_WEBVIEW_TITLE_BAR
}

/** URL 含 `#` 时，WebView 先加载轻落地页再用 location.replace 跳转。 */
fun needsWebViewHashBootstrap(rawUrl: String?): Boolean {
    val url = rawUrl?.trim().orEmpty()
    return url.contains('#')
}

fun webViewHashBootstrapBaseUrl(rawUrl: String): String {
    val trimmed = rawUrl.trim()
    val hashIdx = trimmed.indexOf('#')
    val noHash = if (hashIdx >= 0) trimmed.substring(0, hashIdx) else trimmed
    val sep = if (noHash.contains('?')) '&' else '?'
    return "$noHash${sep}$HASH_BOOTSTRAP_MARKER=1"
}

/**
 * This is a plain substring test, so the marker also matches inside a fragment or a longer value.
 */
fun isWebViewHashBootstrapUrl(url: String?): Boolean =
    url?.contains("$HASH_BOOTSTRAP_MARKER=1") == true

/**
 * The trimmed target, fragment included, is placed in the script as a single-quoted literal built
 * by jsStringLiteral.
 */
fun buildWebViewHashBootstrapHtml(rawUrl: String): String {
    val target = rawUrl.trim()
    val encoded = jsStringLiteral(target)
    return """
        <!DOCTYPE html>
        <html>
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
          <style>html,body{margin:0;height:100%;background:#E8F4FF;}</style>
          <script>location.replace($encoded);</script>
        </head>
        <body></body>
        </html>
    """.trimIndent()
}

/**
 * Escapes backslash, single quote, LF and CR, and wraps the result in quotes; for example, it's
 * becomes 'it\'s'.
 */
private fun jsStringLiteral(value: String): String {
    val sb = StringBuilder("'")
    for (ch in value) {
        when (ch) {
            '\\' -> sb.append("\\\\")
            '\'' -> sb.append("\\'")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            // 防止值中的 </script> 提前结束脚本块
            '<' -> sb.append("\\u003C")
            else -> sb.append(ch)
        }
    }
    sb.append('\'')
    return sb.toString()
}

private fun upsertQueryOnUrl(urlWithoutHash: String, params: Map<String, String>): String {
    val qIdx = urlWithoutHash.indexOf('?')
    val path = if (qIdx >= 0) urlWithoutHash.substring(0, qIdx) else urlWithoutHash
    val query = if (qIdx >= 0) urlWithoutHash.substring(qIdx + 1) else ""
    return "$path?${upsertQuery(query, params)}"
}

/**
 * Same split as upsertQueryOnUrl, applied to the route after '#'. For example, '/p?a=1' becomes
 * '/p?a=1&from=app&navTop=68'.
 */
private fun upsertQueryOnHash(hash: String, params: Map<String, String>): String {
    val qIdx = hash.indexOf('?')
    val path = if (qIdx >= 0) hash.substring(0, qIdx) else hash
    val query = if (qIdx >= 0) hash.substring(qIdx + 1) else ""
    return "$path?${upsertQuery(query, params)}"
}

private fun upsertQuery(query: String, params: Map<String, String>): String {
    // Blank segments, as produced by '&&' or a trailing '&', are dropped from the rebuilt query.
    val pairs = if (query.isBlank()) mutableListOf() else query.split('&').filter { it.isNotBlank() }.toMutableList()
    for ((k, v) in params) {
        val encoded = "$k=${urlEncode(v)}"
        // Keys are compared after decoding, and only the first matching pair is replaced; later
        // duplicates stay.
        val idx = pairs.indexOfFirst { urlDecode(it.substringBefore("=")) == k }
        if (idx >= 0) pairs[idx] = encoded else pairs.add(encoded)
    }
    return pairs.joinToString("&")
}

/**
 * Returns the first matching key's decoded, trimmed value. A missing key or a segment with no '='
 * yields an empty string.
 */
private fun queryParam(query: String, key: String): String {
    if (query.isBlank()) return ""
    for (part in query.split('&')) {
        if (part.isBlank()) continue
        val k = urlDecode(part.substringBefore("="))
        if (k != key) continue
        return urlDecode(part.substringAfter("=", "")).trim()
    }
    return ""
}

private fun urlDecode(s: String): String =
    runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

private fun urlEncode(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20")
