/*
 * Names a preview resolution, and the label defaults to the id when omitted.
 */
package com.solmelia.app.ui.screenwall

data class ScreenWallResolutionPreset(
    val id: String,
    val width: Int,
    val height: Int,
    val label: String = id
)
