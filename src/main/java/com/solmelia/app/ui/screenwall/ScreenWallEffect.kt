/*
 * Screen wall effects; the only case carries a remote desktop launch to open.
 */
package com.solmelia.app.ui.screenwall

import com.solmelia.app.ui.remote.RemoteDesktopLaunch

sealed interface ScreenWallEffect {
    data class OpenRemote(val launch: RemoteDesktopLaunch) : ScreenWallEffect
}
