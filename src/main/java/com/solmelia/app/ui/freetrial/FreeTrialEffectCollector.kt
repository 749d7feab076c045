/*
 * Turns free-trial effects into navigation: RequireLogin calls onLogin, while OpenRemote hands its
 * launch to RemoteSessionCoordinator and navigates to the remote-desktop route.
 */
package com.solmelia.app.ui.freetrial

import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.remote.RemoteSessionCoordinator

import kotlinx.coroutines.flow.FlowCollector

internal class FreeTrialEffectCollector(
    private val onLogin: () -> Unit,
    private val onNavigate: (String) -> Unit,
) : FlowCollector<FreeTrialEffect> {
    override suspend fun emit(value: FreeTrialEffect) {
        when (value) {
            FreeTrialEffect.RequireLogin -> onLogin()
            is FreeTrialEffect.OpenRemote -> {
                // Offering must come first because the route carries only the id that offer
                // returns.
                val sessionId = RemoteSessionCoordinator.offer(value.launch)
                onNavigate(Routes.remoteDesktop(sessionId))
            }
        }
    }
}
