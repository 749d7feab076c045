/*
 * Handles each message string from a flow. It toasts the message, resets LoginReturnCoordinator
 * with no return route, then opens the login route with launchSingleTop so repeats do not stack.
 */
package com.solmelia.app.ui.navigation

import android.content.Context
import androidx.navigation.NavHostController
import com.solmelia.app.ui.components.toast
import kotlinx.coroutines.flow.FlowCollector

internal class LoginRedirectCollector(
    private val context: Context,
    private val nav: NavHostController,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        context.toast(value)
        // 不指定返回路由：登录页关闭后按默认返回栈回到登录前页面
        LoginReturnCoordinator.requestLogin(null)
        nav.navigate(Routes.LOGIN) { launchSingleTop = true }
    }
}
