package com.solmelia.app.ui.permission

/**
 * Private to this file, so only code in this same file can construct or read these fields.
 */
private data class PermissionRationaleContent(
    val title: String,
    val subtitle: String,
    val items: List<PermissionRationaleItem>,
    val privacyNote: String,
    val confirmText: String
)

private data class PermissionRationaleItem(
    val iconRes: Int,
    val title: String,
    val description: String
)
