/*
 * Drives the password-reset screen. Input callbacks write cleaned values into one immutable
 * ResetUiState held in a StateFlow. sendCode and reset check a snapshot of that state, then launch
 * coroutines on viewModelScope that call the auth repository. A successful sendCode starts a
 * separate countdown coroutine, and a successful reset sets done to true. Failures go to
 * handleError, and each request clears its busy flag in finally.
 */
package com.solmelia.app.ui.auth

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.repository.AuthRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.util.isValidMobile
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 找回密码 ViewModel。
 *
 * 处理如下流程：
 *  1. 输入手机号 → 调用 [sendCode] 发送重置验证码，成功后启动倒计时；
 *  2. 输入验证码 + 新密码 + 确认密码 → [reset] 提交重置；
 *  3. 成功后 [done] 状态翻为 true。
 */
class ResetPasswordViewModel : BaseViewModel() {

    /** 鉴权相关 Repository（验证码 + 重置密码）。 */
    private val authRepo: AuthRepository = ServiceLocator.authRepository

    /** 内部可变 UI 状态。 */
    private val _state = MutableStateFlow(ResetUiState())

    /** 对外暴露的只读 UI 状态。 */
    val state: StateFlow<ResetUiState> = _state.asStateFlow()

    /** 重置是否已成功。 */
    private val _done = MutableStateFlow(false)

    /** 对外暴露的完成标志。 */
    val done: StateFlow<Boolean> = _done.asStateFlow()

    /**
     * 手机号输入回调：仅保留数字，最多 11 位。
     *
     * @param v 原始输入。
     */
    fun onMobile(v: String) {
        // Keeps only digits, then cuts to 11: "138-0013 80001" has 12 digits and becomes
        // "13800138000".
        _state.value = _state.value.copy(mobile = v.filterNot { !it.isDigit() }.take(11))
    }

    /**
     * 验证码输入回调。
     *
     * @param v 验证码字符串。
     */
    fun onCode(v: String) {
        _state.value = _state.value.copy(code = v)
    }

    /**
     * 新密码输入回调。
     *
     * @param v 密码字符串。
     */
    fun onPassword(v: String) {
        _state.value = _state.value.copy(password = v)
    }

    /**
     * 确认密码输入回调。
     *
     * @param v 确认密码字符串（应与 [onPassword] 的值一致）。
     */
    fun onConfirm(v: String) {
        _state.value = _state.value.copy(confirm = v)
    }

    /**
     * 发送重置验证码。
     * 校验手机号合法后调用 [authRepo.sendResetCode]，成功后启动 60 秒倒计时。
     */
    fun sendCode() {
        val s = _state.value
        if (s.mobile.isBlank()) return toast("请输入手机号")
        if (!isValidMobile(s.mobile)) return toast("请输入正确的手机号")
        viewModelScope.launch {
            _state.value = s.copy(sending = true)
            try {
                authRepo.sendResetCode(s.mobile)
                toast("验证码已发送")
                startCountdown()
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // Reads the current value instead of s, so countdown values already written by
                // startCountdown are kept.
                _state.value = _state.value.copy(sending = false)
            }
        }
    }

    /**
     * 启动 60 秒重发验证码倒计时。
     */
    private fun startCountdown() {
        viewModelScope.launch {
            // Writes 61 values, from 60 down to 0, and pauses 1000 ms after each one except the
            // last, so countdown reaches 0 about 60 seconds after it starts.
            for (i in 60 downTo 0) {
                _state.value = _state.value.copy(countdown = i)
                if (i > 0) delay(1000)
            }
        }
    }

    /**
     * 校验输入后提交重置密码请求。
     * 校验项：手机号合法、验证码非空、新密码非空且 ≥ 6 位、两次密码一致。
     * 成功后翻转 [_done] 标志。
     */
    fun reset() {
        val s = _state.value
        if (s.mobile.isBlank()) return toast("请输入手机号")
        if (!isValidMobile(s.mobile)) return toast("请输入正确的手机号")
        if (s.code.isBlank()) return toast("请输入验证码")
        if (s.password.isBlank()) return toast("请输入新密码")
        // Counts UTF-16 characters, so "12345" is rejected and "123456" passes.
        if (s.password.length < 6) return toast("密码长度不能少于6位")
        // Runs only after the length check, so the mismatch message shows only when the password
        // has at least 6 characters.
        if (s.password != s.confirm) return toast("两次输入的密码不一致")
        viewModelScope.launch {
            _state.value = s.copy(loading = true)
            try {
                authRepo.resetPassword(s.mobile, s.code, s.password)
                toast("密码重置成功")
                // Nothing in this class sets done back to false, so it stays true once set.
                _done.value = true
            } catch (e: Exception) {
                handleError(e)
            } finally {
                _state.value = _state.value.copy(loading = false)
            }
        }
    }
}
