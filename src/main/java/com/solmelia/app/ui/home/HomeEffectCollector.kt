/*
 * Handles one-off home screen effects. A navigation effect passes its route straight to
 * onNavigate. A login requirement shows a toast, registers an optional return route, then starts
 * login.
 */
package com.solmelia.app.ui.home

import android.content.Context
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.navigation.LoginReturnCoordinator
import kotlinx.coroutines.flow.FlowCollector

internal class HomeEffectCollector(
    private val onNavigate: (String) -> Unit,
    private val context: Context,
    private val onLogin: () -> Unit,
) : FlowCollector<HomeEffect> {
    override suspend fun emit(value: HomeEffect) {
        when (val effect = value) {
            is HomeEffect.Navigate -> onNavigate(effect.route)
            is HomeEffect.RequireLogin -> {
                context.toast("请先登录")
                // A null returnRoute skips this step. The route is registered before onLogin runs.
                effect.returnRoute?.let(LoginReturnCoordinator::requestLogin)
                onLogin()
            }
        }
    }
}
