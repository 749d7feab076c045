/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), which no public
 * repository serves. It declares only what the app's OneClickLoginManager and
 * OneClickAuthUiConfigurator call. There is no carrier network here, so every check reports
 * failure; nothing ever hands out a token.
 */
package com.mobile.auth.gatewayauth.manager

import java.util.concurrent.ConcurrentHashMap

/** Process-wide SDK feature switches, kept as given. */
class FeatureManager private constructor() {
    private val features = ConcurrentHashMap<String, String>()

    fun put(key: String, value: String) {
        features[key] = value
    }

    companion object {
        private val instance = FeatureManager()

        @JvmStatic
        fun getInstance(): FeatureManager = instance
    }
}
