/*
 * A closed set of results for handling a URL, so callers can branch exhaustively: ignore, log in,
 * select a tab, navigate to a route, unsupported, or open externally.
 */
package com.solmelia.app.ui.navigation

sealed interface SiteUrlAction {
    data object Ignore : SiteUrlAction
    data object Login : SiteUrlAction
    data class SelectTab(val tab: MainTab) : SiteUrlAction
    data class Navigate(val route: String) : SiteUrlAction
    data object Unsupported : SiteUrlAction
    data class OpenExternal(val url: String) : SiteUrlAction
}
