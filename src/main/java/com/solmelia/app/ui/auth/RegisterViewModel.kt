/*
 * Holds the registration screen's form state and drives it through three StateFlows: form inputs
 * and flags, the open agreement text, and a one-way success flag. Input handlers copy the current
 * state with one field changed. sendCode and register validate the current snapshot, toast the
 * first problem found, and otherwise launch a repository call. A busy flag is raised before that
 * call and cleared in finally. The code countdown starts only after a code is sent successfully.
 */
package com.solmelia.app.ui.auth

import androidx.lifecycle.viewModelScope

import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.util.isValidMobile

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RegisterViewModel : BaseViewModel() {

    private val authRepo = ServiceLocator.authRepository
    private val agreementRepo = ServiceLocator.agreementRepository

    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state.asStateFlow()

    private val _protocol = MutableStateFlow<ProtocolContent?>(null)
    val protocol: StateFlow<ProtocolContent?> = _protocol.asStateFlow()

    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    init {
        viewModelScope.launch {
            val on = authRepo.getRegisterEnabled()
            // Read the state after the fetch so input typed meanwhile is kept
            _state.value = _state.value.copy(registerEnabled = on)
        }
    }

    /**
     * Keeps only digits and caps them at 11, so "138-0013 8000abc" becomes "13800138000".
     */
    fun onMobile(v: String) { _state.value = _state.value.copy(mobile = v.filter { it.isDigit() }.take(11)) }
    fun onCode(v: String) { _state.value = _state.value.copy(code = v) }
    fun onPassword(v: String) { _state.value = _state.value.copy(password = v) }
    fun onConfirm(v: String) { _state.value = _state.value.copy(confirm = v) }
    fun onAgreed(v: Boolean) { _state.value = _state.value.copy(agreed = v) }

    /** 发送验证码 */
    fun sendCode() {
        val s = _state.value
        // A blank number gets its own message before the format check runs.
        if (s.mobile.isBlank()) { toast("请输入手机号"); return }
        if (!isValidMobile(s.mobile)) { toast("请输入正确的手机号"); return }

        viewModelScope.launch {
            // The sending flag stays up for the whole request, and finally clears it on both
            // success and failure.
            _state.value = s.copy(sending = true)
            try {
                authRepo.sendRegisterCode(s.mobile)
                toast("验证码已发送")
                startCountdown()
            } catch (e: Exception) {
                handleError(e)
            } finally {
                _state.value = _state.value.copy(sending = false)
            }
        }
    }

    /**
     * Emits 61 values from 60 down to 0, one second apart, so the countdown ends at 0 after about
     * 60 seconds.
     */
    private fun startCountdown() {
        viewModelScope.launch {
            for (i in 60 downTo 0) {
                _state.value = _state.value.copy(countdown = i)
                if (i > 0) delay(1000)
            }
        }
    }

    /** 注册 */
    fun register() {
        val s = _state.value
        // Checks run in this order, and only the first one that fails is reported.
        if (!s.registerEnabled) { toast("当前暂未开放注册"); return }
        if (!s.agreed) { toast("请阅读并同意用户协议、隐私协议和免责协议"); return }
        if (s.mobile.isBlank()) { toast("请输入手机号"); return }
        if (!isValidMobile(s.mobile)) { toast("请输入正确的手机号"); return }
        if (s.code.isBlank()) { toast("请输入验证码"); return }
        if (s.password.isBlank()) { toast("请输入密码"); return }
        // Length is counted in characters, so "12345" is rejected and "123456" passes.
        if (s.password.length < 6) { toast("密码长度不能少于6位"); return }
        if (s.password != s.confirm) { toast("两次输入的密码不一致"); return }

        viewModelScope.launch {
            _state.value = s.copy(loading = true)
            try {
                authRepo.register(s.mobile, s.code, s.password)
                toast("注册成功，请登录")
                // Set only after register succeeds; nothing in this class resets it to false.
                _done.value = true
            } catch (e: Exception) {
                handleError(e)
            } finally {
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    fun showProtocol(type: String, title: String) {
        viewModelScope.launch {
            // Any Throwable is shown as the failure text instead of being passed to handleError.
            val content = try { agreementRepo.getContent(type) } catch (e: Throwable) { "加载失败" }
            // Blank or empty content shows the placeholder.
            _protocol.value = ProtocolContent(title, content.ifBlank { "暂无内容" })
        }
    }

    /**
     * Clearing to null closes the agreement view.
     */
    fun dismissProtocol() { _protocol.value = null }
}
