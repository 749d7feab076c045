/*
 * Collects screen wall effects and turns each OpenRemote effect into navigation. It hands the
 * effect's launch data to RemoteSessionCoordinator.offer, then builds the remote desktop route
 * from the returned session and passes that route to onNavigate.
 */
package com.solmelia.app.ui.screenwall

import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.remote.RemoteSessionCoordinator
import kotlinx.coroutines.flow.FlowCollector

class NavigationEffectCollector(
    private val onNavigate: (route: String) -> Unit,
) : FlowCollector<ScreenWallEffect> {
    override suspend fun emit(effect: ScreenWallEffect) {
        when (effect) {
            is ScreenWallEffect.OpenRemote -> {
                val session = RemoteSessionCoordinator.offer(effect.launch)
                onNavigate(Routes.remoteDesktop(session))
            }
        }
    }
}
