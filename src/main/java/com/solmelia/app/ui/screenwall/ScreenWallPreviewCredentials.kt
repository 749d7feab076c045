/*
 * Bundles the signalling, ICE and bootstrap page data needed to start a preview.
 */
package com.solmelia.app.ui.screenwall

data class ScreenWallPreviewCredentials(
    val deviceId: String,
    val accessCode: String,
    val signalToken: String,
    val signalWsUrl: String,
    val authFrameJson: String,
    val iceServersJson: String,
    val bootstrapHtml: String,
)
