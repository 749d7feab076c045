/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), which no public
 * repository serves. It declares only what the app's OneClickLoginManager and
 * OneClickAuthUiConfigurator call. There is no carrier network here, so every check reports
 * failure; nothing ever hands out a token.
 */
package com.mobile.auth.gatewayauth

/** Result of the environment check and of getLoginToken; both carry a TokenRet JSON string. */
interface TokenResultListener {
    fun onTokenSuccess(json: String?)
    fun onTokenFailed(json: String?)
}
