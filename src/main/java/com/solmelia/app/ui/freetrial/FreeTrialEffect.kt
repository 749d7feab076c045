/*
 * One-shot events from the free-trial screen: require login, or open a remote launch.
 */
package com.solmelia.app.ui.freetrial

import com.solmelia.app.ui.remote.RemoteDesktopLaunch

sealed interface FreeTrialEffect {
    data object RequireLogin : FreeTrialEffect
    data class OpenRemote(val launch: RemoteDesktopLaunch) : FreeTrialEffect
}
