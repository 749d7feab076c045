/*
 * Holds the app's navigation routes: constant patterns with {placeholders} for registering
 * destinations, and builder functions that fill those patterns with encoded values when
 * navigating. Builders drop absent or blank optional values, so the result falls back to the bare
 * path rather than carrying empty query parameters. WebView targets travel as unpadded base64url
 * text that decodeWebViewUrl reverses, with percent-decoding and the raw token as fallbacks.
 */
package com.solmelia.app.ui.navigation

import android.net.Uri
import java.net.URLEncoder
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.encodeUtf8

object Routes {
    const val MAIN = "main"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val RESET_PASSWORD = "reset_password"
    const val RECHARGE = "recharge"
    const val RECHARGE_WITH_AMOUNT = "recharge?amount={amount}"
    const val BALANCE_LOGS = "balance_logs"
    const val PURCHASE_RECORDS = "purchase_records"
    const val INVITE_CENTER = "invite_center"
    const val CARDKEY_REDEEM = "cardkey_redeem"
    const val NOTICE = "notice"
    const val NOTICE_DETAIL = "notice_detail"
    const val ABOUT = "about"
    const val CONTACT_US = "contact_us"
    const val ACCOUNT_CANCEL = "account_cancel"
    const val TY_MANUAL_PURCHASE = "ty_manual_purchase"
    const val BUY_TELECOM = "buy_telecom"
    const val MY_ORDERS = "my_orders"

    const val PROMO_ACTIVITY = "promo_activity"

    fun recharge(amount: String? = null): String {
        // A null or blank amount yields plain "recharge"; for example, recharge("50") gives
        // "recharge?amount=50".
        val value = amount?.takeIf { it.isNotBlank() }
        return if (value != null) "recharge?amount=${Uri.encode(value)}" else RECHARGE
    }

    const val ARTICLE_DETAIL = "article_detail/{id}"
    const val TUTORIAL_DETAIL = "tutorial_detail/{id}"

    const val MALL_ORDER = "mall_order/{productId}?name={name}&intro={intro}&package_id={package_id}&group_id={group_id}"

    fun mallOrder(
        productId: Int,
        name: String? = null,
        intro: String? = null,
        packageId: Int? = null,
        groupId: Int? = null
    ): String {
        // Blank name or intro and a non-positive groupId are skipped, but packageId is kept even
        // when zero. An empty list becomes "" so no lone "?" is appended; for example,
        // mallOrder(7, groupId = 3) gives "mall_order/7?group_id=3".
        val query = buildList {
            name?.takeIf { it.isNotBlank() }?.let { add("name=${Uri.encode(it)}") }
            intro?.takeIf { it.isNotBlank() }?.let { add("intro=${Uri.encode(it)}") }
            packageId?.let { add("package_id=$it") }
            groupId?.takeIf { it > 0 }?.let { add("group_id=$it") }
        }.takeIf { it.isNotEmpty() }?.joinToString("&", "?") ?: ""
        return "mall_order/$productId$query"
    }

    const val CLOUD_ACCOUNT_MANAGE = "cloud_account_manage?tab={tab}"

    const val CLOUD_ACCOUNT_MANAGE_DEFAULT = "cloud_account_manage"

    const val CLOUD_BEAN_SHOP = "cloud_bean_shop"

    const val YD_ACCOUNTS = "yd_accounts"
    const val YD_PHONE_ACCOUNTS = "yd_phone_accounts"

    /**
     * A tab of zero or less maps to the path with no query, so the destination's default tab
     * applies.
     */
    fun cloudAccountManage(tab: Int = 0): String =
        if (tab <= 0) CLOUD_ACCOUNT_MANAGE_DEFAULT else "cloud_account_manage?tab=$tab"

    fun articleDetail(id: Int) = "article_detail/$id"

    /** handoffId 须做编码，避免分隔符破坏路由 */
    fun remoteDesktop(handoffId: String): String = "remote_desktop/${Uri.encode(handoffId)}"

    fun tutorialDetail(id: Int) = "tutorial_detail/$id"

    const val WEB_VIEW = "webview?url={url}&title={title}"
    const val REMOTE_DESKTOP = "remote_desktop/{handoffId}"

    const val FREE_TRIAL = "free_trial"

    const val REALNAME_SELECT = "realname_select"

    const val WITHDRAW_APPLY = "withdraw_apply"
    const val WITHDRAW_RECORDS = "withdraw_records"

    /** 因路由带 query 参数，须经此编码再嵌入 `webview?url=`，避免破坏 NavHost 路径。 */
    fun webView(url: String, title: String? = null): String {
        WebViewLaunchCoordinator.offer(url)
        val encoded = encodeWebViewUrl(url)
        // URLEncoder writes spaces as "+", so they are rewritten to %20. A null or blank title
        // leaves "title=" empty.
        val encodedTitle = title?.trim()?.takeIf { it.isNotBlank() }?.let { t ->
            URLEncoder.encode(t, "UTF-8").replace("+", "%20")
        }
        return "webview?url=$encoded&title=${encodedTitle.orEmpty()}"
    }

    /**
     * Base64url avoids "/" and "+" inside the route, and the "=" padding is trimmed; for example,
     * "ab" encodes to "YWI=" and is sent as "YWI".
     */
    fun encodeWebViewUrl(url: String): String =
        url.encodeUtf8().base64Url().trimEnd('=')

    /** 先按 base64url 解码；结果不像网址时回退为百分号解码，再不行则原样返回。 */
    fun decodeWebViewUrl(raw: String?): String {
        val token = raw?.trim().orEmpty()
        if (token.isEmpty()) return ""
        // Restores the trimmed padding: "YWI" has length 3, so it becomes "YWI=". A remainder of 1
        // is not valid base64, so the token is left as it is.
        val padded = when (token.length % 4) {
            2 -> "$token=="
            3 -> "$token="
            else -> token
        }
        // Decoding failures or a null result become "", which sends control on to the
        // percent-decoding fallback.
        val decoded = runCatching {
            padded.decodeBase64()?.utf8()?.trim().orEmpty()
        }.getOrDefault("")
        if (decoded.looksLikeWebViewUrl()) return decoded
        // Covers tokens that were percent-encoded rather than base64url-encoded, such as
        // "https%3A%2F%2F...".
        val plain = Uri.decode(token).trim()
        return if (plain.looksLikeWebViewUrl()) plain else token
    }

    /**
     * Accepts absolute http or https URLs and hash routes that start with "#/" or "/#/".
     */
    private fun String.looksLikeWebViewUrl(): Boolean =
        isNotEmpty() && (
            startsWith("http://", ignoreCase = true) ||
                startsWith("https://", ignoreCase = true) ||
                startsWith("/#/") ||
                startsWith("#/")
            )
}
