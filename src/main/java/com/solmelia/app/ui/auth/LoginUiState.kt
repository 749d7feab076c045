/*
 * Immutable snapshot of the login screen: typed credentials, agreement flag, per-method loading
 * flags and which login options show.
 */
package com.solmelia.app.ui.auth

data class LoginUiState(
    val mobile: String = "",
    val password: String = "",
    val agreed: Boolean = false,
    val loading: Boolean = false,
    val wxLoading: Boolean = false,
    val oneClickLoading: Boolean = false,
    val wxLoginVisible: Boolean = true,
    val oneClickLoginVisible: Boolean = false,
    val wxAppId: String = "",
    val wxBindMessage: String? = null,
)
