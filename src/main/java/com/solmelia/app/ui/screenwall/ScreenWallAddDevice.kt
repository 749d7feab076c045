/*
 * One cloud computer offered for adding; existing defaults to false.
 */
package com.solmelia.app.ui.screenwall

data class ScreenWallAddDevice(
    val instanceId: Int,
    val label: String,
    val cloudId: String,
    val apiChannel: String,
    val existing: Boolean = false,
)
