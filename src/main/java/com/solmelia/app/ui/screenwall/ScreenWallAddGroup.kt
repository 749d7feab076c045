/*
 * Pairs a group's integer id with the name the dialog shows.
 */
package com.solmelia.app.ui.screenwall

data class ScreenWallAddGroup(
    val id: Int,
    val name: String,
)
