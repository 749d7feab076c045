/*
 * An immutable value of four sequence counters starting at zero, optional preview credentials, and
 * an action id with payload.
 */
package com.solmelia.app.ui.screenwall

data class ScreenWallTileControl(
    val connectSeq: Int = 0,
    val disconnectSeq: Int = 0,
    val resolutionSeq: Int = 0,
    val actionSeq: Int = 0,
    val credentials: ScreenWallPreviewCredentials? = null,
    val actionId: String? = null,
    val actionPayload: String? = null
)
