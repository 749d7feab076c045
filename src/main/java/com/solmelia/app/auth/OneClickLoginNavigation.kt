/*
 * Holds a process-wide atomic flag asking the login flow to prefer password login.
 * requestPasswordLogin sets it, and it stays set until reset clears it.
 */
package com.solmelia.app.auth

import java.util.concurrent.atomic.AtomicBoolean

object OneClickLoginNavigation {
    private val preferPasswordLogin = AtomicBoolean(false)

    fun requestPasswordLogin() {
        preferPasswordLogin.set(true)
    }

    fun shouldPreferPasswordLogin(): Boolean = preferPasswordLogin.get()

    fun reset() {
        preferPasswordLogin.set(false)
    }
}
