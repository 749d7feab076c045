/*
 * One-off home actions: go to a route, or ask for login with an optional route to return to.
 */
package com.solmelia.app.ui.home

sealed interface HomeEffect {
    data class Navigate(val route: String) : HomeEffect
    data class RequireLogin(val returnRoute: String?) : HomeEffect
}
