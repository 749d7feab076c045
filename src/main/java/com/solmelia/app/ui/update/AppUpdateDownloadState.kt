/*
 * Models an update download as idle, in progress with a percentage, or failed with a message.
 */
package com.solmelia.app.ui.update

sealed interface AppUpdateDownloadState {
    data object Idle : AppUpdateDownloadState
    data class Downloading(val progress: Int) : AppUpdateDownloadState
    data class Error(val message: String) : AppUpdateDownloadState
}
