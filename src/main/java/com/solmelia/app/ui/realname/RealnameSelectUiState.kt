/*
 * Form state for the verify dialog, submission, entered name, ID card and error.
 */
package com.solmelia.app.ui.realname

data class RealnameSelectUiState(
    val showVerifyDialog: Boolean = false,
    val submitting: Boolean = false,
    val realName: String = "",
    val idCard: String = "",
    val errorMessage: String? = null
)
