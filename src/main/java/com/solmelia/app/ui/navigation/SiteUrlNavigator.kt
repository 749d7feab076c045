package com.solmelia.app.ui.navigation

import java.net.URLDecoder
import java.net.URLEncoder

fun parseSiteUrlAction(url: String?): SiteUrlAction {
    val raw = url?.trim().orEmpty()
    if (raw.isBlank()) return SiteUrlAction.Ignore

    val nativeMarker = "native://"
    if (raw.startsWith(nativeMarker, ignoreCase = true)) {
        val payload = raw.substringAfter(nativeMarker)
        val nativePageTarget = extractPageTarget(payload)
        if (nativePageTarget != null) {
            return parsePageTarget(nativePageTarget)
        }
        return parseNativeTarget(
            target = payload.substringBefore("?").trim().lowercase(),
            query = parseQuery(payload.substringAfter("?", ""))
        )
    }

    val pageTarget = extractPageTarget(raw)
    if (pageTarget != null) return parsePageTarget(pageTarget)
    if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) {
        return SiteUrlAction.Navigate(Routes.webView(raw))
    }

    // Bare strings like "orders" or "Mall?x=1" are matched exactly as a native payload would be.
    val normalized = raw.substringBefore("?").trim().lowercase()
    val query = parseQuery(raw.substringAfter("?", ""))
    return parseNativeTarget(normalized, query)
}

private fun extractPageTarget(value: String): String? {
    val raw = value.trim()
    if (raw.startsWith("/pages/")) return raw
    if (raw.startsWith("pages/")) return "/$raw"
    if (raw.contains("#/pages/")) return raw.substringAfter("#")
    if (raw.contains("/pages/")) return raw.substring(raw.indexOf("/pages/"))
    return null
}

private fun parsePageTarget(target: String): SiteUrlAction {
    // The query and fragment are cut off before matching, so
    // "/pages/recharge/recharge?amount=20#top" matches the recharge path with amount "20". Unlike
    // native targets, these paths are matched case-sensitively.
    val path = target.substringBefore("?").substringBefore("#").trimEnd()
    val query = parseQuery(target.substringAfter("?", "").substringBefore("#"))
    // The service-web entry passes the whole target, and parseServiceWeb does not cut at "#", so a
    // "#" part can stay inside its url value.
    return when (path) {
        "/pages/mall/mall" -> SiteUrlAction.SelectTab(MainTab.MALL)
        "/pages/screen-wall/screen-wall" -> SiteUrlAction.SelectTab(MainTab.SCREEN_WALL)
        "/pages/cloud/cloud" -> SiteUrlAction.SelectTab(MainTab.CLOUD)
        "/pages/user/user" -> SiteUrlAction.SelectTab(MainTab.PROFILE)
        "/pages/index/index" -> SiteUrlAction.SelectTab(MainTab.HOME)
        "/pages/login/login" -> SiteUrlAction.Login
        "/pages/mall-order/mall-order" -> parseMallOrder(query)
        "/pages/activity-detail/activity-detail" -> parseArticleDetail(query)
        "/pages/tutorial-detail/tutorial-detail" -> parseTutorialDetail(query)
        "/pages/service-web/service-web" -> parseServiceWeb(target)
        "/pages/yd-accounts/yd-accounts" -> SiteUrlAction.Navigate("yd_accounts")
        "/pages/yd-phone-accounts/yd-phone-accounts" -> SiteUrlAction.Navigate("yd_phone_accounts")
        "/pages/my-orders/my-orders" -> SiteUrlAction.Navigate("my_orders")
        "/pages/balance-logs/balance-logs" -> SiteUrlAction.Navigate("balance_logs")
        "/pages/recharge/recharge" -> SiteUrlAction.Navigate(rechargeRoute(query["amount"]))
        "/pages/invite-center/invite-center" -> SiteUrlAction.Navigate("invite_center")
        "/pages/free-trial/free-trial" -> SiteUrlAction.Navigate("free_trial")
        "/pages/cloud-bean-shop/cloud-bean-shop" -> SiteUrlAction.Navigate("cloud_bean_shop")
        "/pages/cloud-bean-shop/purchase-records" -> SiteUrlAction.Navigate("purchase_records")
        "/pages/cloud-bean-shop/withdraw-apply" -> SiteUrlAction.Navigate("withdraw_apply")
        "/pages/cloud-bean-shop/withdraw-records" -> SiteUrlAction.Navigate("withdraw_records")
        "/pages/notice/notice" -> SiteUrlAction.Navigate("notice")
        "/pages/contact-us/contact-us" -> SiteUrlAction.Navigate("contact_us")
        "/pages/about/about" -> SiteUrlAction.Navigate("about")
        "/pages/cardkey-redeem/cardkey-redeem" -> SiteUrlAction.Navigate("cardkey_redeem")
        "/pages/activity/activity", "/pages/activity/index", "/pages/promo-activity/promo-activity" -> SiteUrlAction.Navigate("promo_activity")
        "/pages/redeem/redeem" -> SiteUrlAction.Navigate("cardkey_redeem")
        else -> SiteUrlAction.Unsupported
    }
}

/**
 * The target arrives trimmed and lowercased, so only the lowercase spellings listed here match.
 * Hyphen and underscore variants lead to the same route, and unknown names give Unsupported.
 */
private fun parseNativeTarget(target: String, query: Map<String, String>): SiteUrlAction {
    return when (target) {
        "home", "index" -> SiteUrlAction.SelectTab(MainTab.HOME)
        "mall" -> SiteUrlAction.SelectTab(MainTab.MALL)
        "screenwall", "screen_wall", "screen-wall" -> SiteUrlAction.SelectTab(MainTab.SCREEN_WALL)
        "cloud" -> SiteUrlAction.SelectTab(MainTab.CLOUD)
        "profile", "user" -> SiteUrlAction.SelectTab(MainTab.PROFILE)
        "login" -> SiteUrlAction.Login
        "mall-order", "mall_order" -> parseMallOrder(query)
        "article_detail", "article-detail" -> parseArticleDetail(query)
        "activity-detail", "activity_detail" -> parseArticleDetail(query)
        "tutorial-detail", "tutorial_detail", "tutorial" -> parseTutorialDetail(query)
        "service-web", "service_web" -> parseServiceWebFromQuery(query)
        "yd_accounts", "yd-accounts" -> SiteUrlAction.Navigate("yd_accounts")
        "yd_phone_accounts", "yd-phone-accounts" -> SiteUrlAction.Navigate("yd_phone_accounts")
        "my_orders", "my-orders", "orders" -> SiteUrlAction.Navigate("my_orders")
        "balance_logs", "balance-logs" -> SiteUrlAction.Navigate("balance_logs")
        "recharge" -> SiteUrlAction.Navigate(rechargeRoute(query["amount"]))
        "invite", "invite-center", "invite_center" -> SiteUrlAction.Navigate("invite_center")
        "cloud-bean-shop", "cloud_bean_shop" -> SiteUrlAction.Navigate("cloud_bean_shop")
        "purchase-records", "purchase_records" -> SiteUrlAction.Navigate("purchase_records")
        "withdraw-apply", "withdraw_apply" -> SiteUrlAction.Navigate("withdraw_apply")
        "withdraw-records", "withdraw_records" -> SiteUrlAction.Navigate("withdraw_records")
        "notice" -> SiteUrlAction.Navigate("notice")
        "contact-us", "contact_us", "contact" -> SiteUrlAction.Navigate("contact_us")
        "about" -> SiteUrlAction.Navigate("about")
        "cardkey-redeem", "cardkey_redeem", "redeem" -> SiteUrlAction.Navigate("cardkey_redeem")
        "activity", "promo-activity", "promo_activity", "promo" -> SiteUrlAction.Navigate("promo_activity")
        "buy_telecom", "buy-telecom" -> SiteUrlAction.Navigate("buy_telecom")
        "ty_manual_purchase", "ty-manual-purchase" -> SiteUrlAction.Navigate("ty_manual_purchase")
        else -> SiteUrlAction.Unsupported
    }
}

private fun parseMallOrder(query: Map<String, String>): SiteUrlAction {
    // The first key that parses as an Int wins, checked as product_id, then productId, then id.
    // For example, "product_id=abc&id=7" uses 7.
    val productId = query["product_id"]?.toIntOrNull()
        ?: query["productId"]?.toIntOrNull()
        ?: query["id"]?.toIntOrNull()
        ?: return SiteUrlAction.Unsupported
    // Package and group ids use the same first-parsable-key fallback. The name and intro values
    // arrive decoded and are encoded again by mallOrderRoute.
    return SiteUrlAction.Navigate(
        mallOrderRoute(
            productId = productId,
            name = query["name"],
            intro = query["intro"],
            packageId = query["package_id"]?.toIntOrNull() ?: query["packageId"]?.toIntOrNull(),
            groupId = query["group_id"]?.toIntOrNull()
                ?: query["groupId"]?.toIntOrNull()
                ?: query["product_group_id"]?.toIntOrNull()
                ?: query["productGroupId"]?.toIntOrNull()
        )
    )
}

private fun parseArticleDetail(query: Map<String, String>): SiteUrlAction {
    // id is checked before article_id, so it wins when both parse.
    val articleId = query["id"]?.toIntOrNull()
        ?: query["article_id"]?.toIntOrNull()
        ?: return SiteUrlAction.Unsupported
    return SiteUrlAction.Navigate(Routes.articleDetail(articleId))
}

private fun parseTutorialDetail(query: Map<String, String>): SiteUrlAction {
    val tutorialId = query["id"]?.toIntOrNull() ?: return SiteUrlAction.Unsupported
    return SiteUrlAction.Navigate(Routes.tutorialDetail(tutorialId))
}

private fun parseServiceWeb(target: String): SiteUrlAction {
    val query = parseQuery(target.substringAfter("?", ""))
    // A missing or blank url gives Unsupported. Any other trimmed value becomes OpenExternal as it
    // is.
    return openExternalOrUnsupported(query["url"]?.trim().orEmpty())
}

private fun parseServiceWebFromQuery(query: Map<String, String>): SiteUrlAction {
    return openExternalOrUnsupported(query["url"]?.trim().orEmpty())
}

private fun openExternalOrUnsupported(url: String): SiteUrlAction {
    return if (url.isBlank()) {
        SiteUrlAction.Unsupported
    } else {
        SiteUrlAction.OpenExternal(url)
    }
}

// Splits "a=1&b=2" into decoded pairs, skipping entries with a blank key.
private fun parseQuery(query: String): Map<String, String> {
    if (query.isBlank()) return emptyMap()
    // A duplicate key keeps its last value, so "id=1&id=2" gives id "2". A pair without "=" maps
    // its key to an empty value.
    return query.split("&").mapNotNull { pair ->
        if (pair.isBlank()) return@mapNotNull null
        // Both halves are split at the first "=", so "url=a=b" yields the value "a=b".
        val key = pair.substringBefore("=").urlDecode()
        if (key.isBlank()) return@mapNotNull null
        key to pair.substringAfter("=", "").urlDecode()
    }.toMap()
}

/**
 * URLDecoder turns "+" into a space and throws on a bad escape such as "%zz". In that case the
 * undecoded text is returned.
 */
private fun String.urlDecode(): String = runCatching {
    URLDecoder.decode(this, "UTF-8")
}.getOrDefault(this)

private fun rechargeRoute(amount: String?): String {
    // The amount is already decoded, so it is encoded once more. For example, "20 yuan" becomes
    // "recharge?amount=20%20yuan".
    if (amount.isNullOrBlank()) return "recharge"
    return "recharge?amount=${amount.urlEncode()}"
}

private fun mallOrderRoute(
    productId: Int,
    name: String?,
    intro: String?,
    packageId: Int?,
    groupId: Int?
): String {
    val params = buildList {
        if (!name.isNullOrBlank()) add("name=${name.urlEncode()}")
        if (!intro.isNullOrBlank()) add("intro=${intro.urlEncode()}")
        if (packageId != null) add("package_id=$packageId")
        // Group ids of zero or below are dropped, while any package id is kept. For example,
        // product 5, name "A B" and group 0 give "mall_order/5?name=A%20B".
        if (groupId != null && groupId > 0) add("group_id=$groupId")
    }
    val suffix = if (params.isEmpty()) "" else params.joinToString(prefix = "?", separator = "&")
    return "mall_order/$productId$suffix"
}

private fun String.urlEncode(): String {
    // URLEncoder writes spaces as "+", which is swapped for "%20". A literal plus was already
    // encoded as "%2B", so it is unaffected.
    return URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
