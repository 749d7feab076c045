/*
 * Immutable snapshot of the registration form, plus a countdown value and flags for code sending
 * and registering in progress.
 */
package com.solmelia.app.ui.auth

data class RegisterUiState(
    val mobile: String = "",
    val code: String = "",
    val password: String = "",
    val confirm: String = "",
    val agreed: Boolean = false,
    val countdown: Int = 0,
    val sending: Boolean = false,
    val loading: Boolean = false,
    val registerEnabled: Boolean = true,
)
