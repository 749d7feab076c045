/*
 * Sealed effect type; OpenRemote carries a RemoteDesktopLaunch for the remote desktop.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.ui.remote.RemoteDesktopLaunch

sealed interface CloudEffect {
    data class OpenRemote(val launch: RemoteDesktopLaunch) : CloudEffect
}
