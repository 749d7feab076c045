/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), which no public
 * repository serves. It declares only what the app's OneClickLoginManager and
 * OneClickAuthUiConfigurator call. There is no carrier network here, so every check reports
 * failure; nothing ever hands out a token.
 */
package com.mobile.auth.gatewayauth

/** The SDK's log switch, reached through PhoneNumberAuthHelper.reporter. */
class PnsReporter internal constructor() {
    @Volatile
    private var loggerEnabled: Boolean = true

    fun setLoggerEnable(enable: Boolean) {
        loggerEnabled = enable
    }
}
