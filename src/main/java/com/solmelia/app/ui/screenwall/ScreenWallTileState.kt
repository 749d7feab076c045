/*
 * Holds a tile's status and error text; having video overrides the status in both the connected
 * and failed checks.
 */
package com.solmelia.app.ui.screenwall

data class ScreenWallTileState(
    val status: String = "idle",
    val errorCode: String = "",
    val errorMsg: String = "",
    val hasVideo: Boolean = false
) {
    val connected: Boolean
        get() = hasVideo || status == "connected"

    val failed: Boolean
        get() = status == "failed" && !hasVideo
}
