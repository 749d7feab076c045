/*
 * Keeps the state of a real-name verification dialog in a StateFlow that the UI observes, and
 * replaces it with copies of RealnameSelectUiState. submit checks the current snapshot in a fixed
 * order and stops at the first failing check with an error message. Only when every check passes
 * does it launch a coroutine that calls the user repository, then either closes the dialog and
 * runs the callback, or shows the error.
 */
package com.solmelia.app.ui.realname

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * RealnameSelectViewModel —— 选择页实名填写弹窗逻辑
 */
class RealnameSelectViewModel : BaseViewModel() {

    private val userRepo = ServiceLocator.userRepository

    private val _state = MutableStateFlow(RealnameSelectUiState())
    val state: StateFlow<RealnameSelectUiState> = _state.asStateFlow()

    // ─── 弹窗控制 ─────────────────────────────────────────────────────────────

    fun openVerifyDialog() {
        // Opening clears both fields and any earlier error, so the dialog never shows a previous
        // attempt's input.
        _state.value = _state.value.copy(showVerifyDialog = true, realName = "", idCard = "", errorMessage = null)
    }

    fun dismissVerifyDialog() {
        // The dialog cannot be closed while a request is in flight.
        if (_state.value.submitting) return
        _state.value = _state.value.copy(showVerifyDialog = false, realName = "", idCard = "", errorMessage = null)
    }

    // ─── 表单输入 ─────────────────────────────────────────────────────────────

    fun setRealName(value: String) {
        _state.value = _state.value.copy(realName = value, errorMessage = null)
    }

    /**
     * Characters are filtered before truncation, so "11-x" becomes "11X" and only the first 18
     * accepted characters are kept.
     */
    fun setIdCard(value: String) {
        // 只允许输入数字和 X（18位身份证）
        val filtered = value.filter { it.isDigit() || it == 'X' || it == 'x' }.take(18).uppercase()
        _state.value = _state.value.copy(idCard = filtered, errorMessage = null)
    }

    // ─── 提交实名认证 ──────────────────────────────────────────────────────────

    /**
     * 提交实名认证信息
     *
     * - 表单校验（姓名非空、身份证非空、格式校验）
     * - 检查 session 中是否有绑定手机号
     * - 调用 userRepo.realnameVerify(realName, idCard)
     * - 成功：关闭弹窗，回调 onSuccess
     */
    fun submit(onSuccess: () -> Unit) {
        val s = _state.value
        // A repeated tap while a request is running is ignored.
        if (s.submitting) return

        val name = s.realName.trim()
        // Uppercasing again means a lowercase x also passes the X check in the pattern.
        val idCard = s.idCard.trim().uppercase()

        when {
            name.isBlank() -> {
                _state.value = s.copy(errorMessage = "请输入姓名")
                return
            }
            idCard.isBlank() -> {
                _state.value = s.copy(errorMessage = "请输入身份证号")
                return
            }
        }

        // 检查是否有绑定的手机号
        val currentSession = ServiceLocator.session.state.value
        // The session mobile is read only to gate the submission and is never sent to the
        // repository.
        if (currentSession.mobile.isNullOrBlank()) {
            _state.value = s.copy(errorMessage = "未获取到绑定手机号，请返回后重试")
            return
        }

        // 身份证号格式校验（18位，最后一位可以是数字或X）
        val idCardRegex = Regex("^\\d{17}[\\dX]$")
        // For example, seventeen digits followed by X match, but 17 characters or a letter in the
        // first 17 positions do not.
        if (!idCardRegex.matches(idCard)) {
            _state.value = s.copy(errorMessage = "身份证号格式不正确（需18位，末位可为X）")
            return
        }

        viewModelScope.launch {
            // The submitting flag is set inside the coroutine, so it reads the latest state, not
            // the snapshot s.
            _state.value = _state.value.copy(submitting = true, errorMessage = null)
            try {
                userRepo.realnameVerify(name, idCard)
                toast("实名认证成功")
                _state.value = _state.value.copy(
                    showVerifyDialog = false,
                    submitting = false,
                    realName = "",
                    idCard = "",
                )
                onSuccess()
            } catch (e: Exception) {
                // Any exception keeps the dialog open with its fields intact and shows the
                // exception's message, or a generic failure text when that message is null.
                _state.value = _state.value.copy(
                    submitting = false,
                    errorMessage = e.message ?: "认证失败",
                )
            }
        }
    }
}
