/*
 * Gate state: prompt visibility, hint text, and whether a check is running.
 */
package com.solmelia.app.ui.realname

data class RealnameGateUiState(
    val showPrompt: Boolean = false,
    val hint: String = "为了保证您的账户及资源的安全，结合相关法律规定，请在使用示例应用前完成实名认证。",
    val checking: Boolean = false
)
