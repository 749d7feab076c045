package com.solmelia.app.ui.cloud

/**
 * The defaults describe an enabled action that is neither primary nor danger.
 */
private data class MoreInfoAction(
    val label: String,
    val primary: Boolean = false,
    val danger: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
