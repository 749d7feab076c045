/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), which no public
 * repository serves. It declares only what the app's OneClickLoginManager and
 * OneClickAuthUiConfigurator call. There is no carrier network here, so every check reports
 * failure; nothing ever hands out a token.
 */
package com.mobile.auth.gatewayauth

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate

/** A layout to add to the authorisation page, with the delegate told when it is inflated. */
class AuthRegisterXmlConfig private constructor(
    val layoutId: Int,
    val viewDelegate: AbstractPnsViewDelegate?,
) {
    class Builder {
        private var layoutId: Int = 0
        private var viewDelegate: AbstractPnsViewDelegate? = null

        fun setLayout(layoutResId: Int, delegate: AbstractPnsViewDelegate?): Builder = apply {
            layoutId = layoutResId
            viewDelegate = delegate
        }

        fun build(): AuthRegisterXmlConfig = AuthRegisterXmlConfig(layoutId, viewDelegate)
    }
}
