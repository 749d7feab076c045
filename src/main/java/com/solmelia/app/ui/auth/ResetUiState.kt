package com.solmelia.app.ui.auth

/**
 * 找回密码页 UI 状态。
 *
 * @property mobile   手机号输入值。
 * @property code     验证码输入值。
 * @property password 新密码输入值。
 * @property confirm  确认新密码输入值。
 * @property countdown 重发验证码剩余秒数。
 * @property sending  是否正在发送验证码。
 * @property loading  是否正在提交密码重置请求。
 */
data class ResetUiState(
    val mobile: String = "",
    val code: String = "",
    val password: String = "",
    val confirm: String = "",
    val countdown: Int = 0,
    val sending: Boolean = false,
    val loading: Boolean = false,
)
