/*
 * Lists the three kinds of sheet the screen wall can show.
 */
package com.solmelia.app.ui.screenwall

enum class ScreenWallSheetType {
    QUICK,
    COLS,
    RESOLUTION,
}
