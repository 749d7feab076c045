package com.solmelia.app.ui.cloud

/**
 * This class is private, so it can only be used within this file.
 */
private data class CloudCardAction(
    val key: String,
    val label: String,
    val iconRes: Int,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
