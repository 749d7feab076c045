package com.solmelia.app.data.local

/**
 * Immutable snapshot of stored session fields published by SessionManager, where the defaults
 * describe a logged-out state.
 */
data class SessionState(
    val loggedIn: Boolean = false,
    val token: String? = null,
    val userId: String? = null,
    val mobile: String? = null,
)
