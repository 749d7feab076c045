/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), which no public
 * repository serves. It declares only what the app's OneClickLoginManager and
 * OneClickAuthUiConfigurator call. There is no carrier network here, so every check reports
 * failure; nothing ever hands out a token.
 */
package com.mobile.auth.gatewayauth.ui

import android.view.View

/** Callback for a layout registered with AuthRegisterXmlConfig, once the SDK has inflated it. */
abstract class AbstractPnsViewDelegate {
    abstract fun onViewCreated(view: View)
}
