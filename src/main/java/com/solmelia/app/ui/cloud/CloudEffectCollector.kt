package com.solmelia.app.ui.cloud

import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.remote.RemoteSessionCoordinator
import kotlinx.coroutines.flow.FlowCollector

private class CloudEffectCollector(
    private val onNavigate: (String) -> Unit
) : FlowCollector<CloudEffect> {
    override suspend fun emit(effect: CloudEffect) {
        when (effect) {
            is CloudEffect.OpenRemote -> {
                // The launch is offered first because the route is built from the session id that
                // offer returns.
                val sessionId = RemoteSessionCoordinator.offer(effect.launch)
                onNavigate(Routes.remoteDesktop(sessionId))
            }
        }
    }
}
