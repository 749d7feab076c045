/*
 * Drives the login screen by keeping form input and the loading flags in one state flow, running
 * password, WeChat and one-click logins, and reporting success by setting loggedIn to true. On
 * construction it fetches the login options in the background, which fill wxAppId and one-click
 * visibility; WeChat login reuses that id or fetches the config itself when the id is blank.
 * WeChat and one-click logins refuse to start while any of the three loading flags is set. A
 * separate protocol flow carries agreement text for a dialog. The resume and pause callbacks arm
 * and disarm a timer that cancels a WeChat authorization still pending five seconds after the
 * screen returns.
 */
package com.solmelia.app.ui.auth

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewModelScope
import com.solmelia.app.auth.OneClickLoginNavigation
import com.solmelia.app.data.repository.WxAppLoginResult
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.theme.restoreAuthStatusBarDuringWindowTransition
import com.solmelia.app.ui.util.isValidMobile
import com.solmelia.app.wechat.WechatAuthCancelledException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel : BaseViewModel() {

    private val authRepo = ServiceLocator.authRepository
    private val agreementRepo = ServiceLocator.agreementRepository
    private val wechatAuthManager = ServiceLocator.wechatAuthManager

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    private val _protocol = MutableStateFlow<ProtocolContent?>(null)
    val protocol: StateFlow<ProtocolContent?> = _protocol.asStateFlow()

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    init {
        loadLoginOptions()
    }

    fun onMobile(v: String) {
        // Keeps only digits and caps them at 11, so "138 0013-8000 99" (13 digits) becomes
        // "13800138000".
        _state.value = _state.value.copy(mobile = v.filter { it.isDigit() }.take(11))
    }

    fun onPassword(v: String) {
        _state.value = _state.value.copy(password = v)
    }

    fun onAgreed(v: Boolean) {
        _state.value = _state.value.copy(agreed = v)
    }

    fun login() {
        val s = _state.value
        // Checks run in this order and only the first failure is toasted, so agreement is required
        // before any field is judged.
        when {
            !s.agreed -> {
                toast("请阅读并同意用户协议、隐私协议和免责协议")
                return
            }
            s.mobile.isBlank() -> {
                toast("请输入手机号")
                return
            }
            !isValidMobile(s.mobile) -> {
                toast("请输入正确的手机号")
                return
            }
            s.password.isBlank() -> {
                toast("请输入密码")
                return
            }
            s.password.length < 6 -> {
                toast("密码长度不能少于6位")
                return
            }
        }
        viewModelScope.launch {
            _state.value = s.copy(loading = true)
            try {
                authRepo.login(s.mobile, s.password)
                toast("登录成功")
                _loggedIn.value = true
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // Copies the current value so that only loading is cleared; this runs after
                // success, failure or coroutine cancellation.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    fun wechatLogin(activity: Activity?) {
        val s = _state.value
        if (!s.agreed) {
            toast("请阅读并同意用户协议、隐私协议和免责协议")
            return
        }
        // A second WeChat or one-click request is silently ignored while any login is in flight.
        if (s.loading || s.wxLoading || s.oneClickLoading) return
        if (activity != null) {
            // The status bar is reapplied before launching, after wxLoading is set, and again in
            // finally, bracketing the authorization call.
            activity.restoreAuthStatusBarDuringWindowTransition()
        }
        viewModelScope.launch {
            // Clears any earlier bind prompt so a stale message does not show during the new
            // attempt.
            _state.value = s.copy(wxLoading = true, wxBindMessage = null)
            if (activity != null) {
                activity.restoreAuthStatusBarDuringWindowTransition()
            }
            try {
                val appId = ensureWxAppId()
                val code = wechatAuthManager.authorize(appId, activity)
                when (val result = authRepo.wxAppLogin(code)) {
                    is WxAppLoginResult.Success -> {
                        toast("登录成功")
                        _loggedIn.value = true
                    }
                    is WxAppLoginResult.NeedBind -> {
                        // NeedBind does not set loggedIn; a blank server message falls back to the
                        // default bind text.
                        val msg = result.message
                        _state.value = _state.value.copy(
                            wxBindMessage = msg.ifBlank {
                                "该微信未绑定账号，请先注册或使用已有账号登录后绑定。"
                            }
                        )
                    }
                }
            } catch (e: Exception) {
                // 用户主动取消不弹错误
                if (e !is WechatAuthCancelledException) {
                    // Every exception except WechatAuthCancelledException goes to handleError,
                    // including the IllegalStateException from ensureWxAppId.
                    handleError(e)
                }
            } finally {
                // Stops a pending resume timer so it cannot fire against a later authorization.
                wxAuthCancelJob?.cancel()
                wxAuthCancelJob = null
                _state.value = _state.value.copy(wxLoading = false)
                if (activity != null) {
                    activity.restoreAuthStatusBarDuringWindowTransition()
                }
            }
        }
    }

    /**
     * Timer armed by onLoginScreenResumed; at most one exists because the previous job is
     * cancelled before being replaced.
     */
    private var wxAuthCancelJob: Job? = null

    /** 登录页回到前台：5 秒后仍在等待微信授权则取消本轮授权。 */
    fun onLoginScreenResumed() {
        if (!_state.value.wxLoading) return
        wxAuthCancelJob?.cancel()
        wxAuthCancelJob = viewModelScope.launch {
            delay(5_000L)
            // Rechecks after the delay because the authorization may have finished within the five
            // seconds.
            if (!_state.value.wxLoading) return@launch
            if (wechatAuthManager.hasPendingAuthorization()) {
                wechatAuthManager.cancelPendingIfAny()
            }
        }
    }

    /**
     * Leaving the screen again stops the timer, so an authorization is not cancelled while the
     * user is away from this screen.
     */
    fun onLoginScreenPaused() {
        wxAuthCancelJob?.cancel()
        wxAuthCancelJob = null
    }

    fun oneClickLogin(activity: ComponentActivity) {
        val s = _state.value
        if (!s.agreed) {
            toast("请阅读并同意用户协议、隐私协议和免责协议")
            return
        }
        if (s.loading || s.wxLoading || s.oneClickLoading) return
        viewModelScope.launch {
            _state.value = s.copy(oneClickLoading = true)
            try {
                OneClickLoginNavigation.reset()
                val success = ServiceLocator.oneClickLoginManager.tryLogin(activity)
                // A false result ends quietly, with no toast, and only the loading flag is
                // cleared.
                if (success) {
                    toast("登录成功")
                    _loggedIn.value = true
                }
            } catch (e: Exception) {
                handleError(e)
            } finally {
                _state.value = _state.value.copy(oneClickLoading = false)
            }
        }
    }

    fun dismissWxBindPrompt() {
        _state.value = _state.value.copy(wxBindMessage = null)
    }

    fun usePasswordForWxBind() {
        dismissWxBindPrompt()
        toast("请使用手机号密码登录，登录后再绑定微信")
    }

    fun showProtocol(type: String, title: String) {
        viewModelScope.launch {
            try {
                // A blank body shows placeholder text, and a failed fetch still opens the dialog
                // with an error message instead of a toast.
                val content = agreementRepo.getContent(type).ifBlank { "暂无内容" }
                _protocol.value = ProtocolContent(title, content)
            } catch (e: Exception) {
                _protocol.value = ProtocolContent(title, "加载失败，请稍后再试")
            }
        }
    }

    fun dismissProtocol() {
        _protocol.value = null
    }

    private fun loadLoginOptions() {
        viewModelScope.launch {
            // Each config fetch fails on its own to null, which leaves wxAppId empty or
            // oneClickLoginVisible false rather than aborting the screen.
            val wxCfg = runCatching { authRepo.getWxAppConfig() }.getOrNull()
            // Each fetch is caught on its own, so one failing does not stop the other from being
            // applied.
            val oneClickCfg = runCatching { authRepo.getOneClickConfig() }.getOrNull()
            _state.value = _state.value.copy(
                wxAppId = wxCfg?.appid.orEmpty(),
                oneClickLoginVisible = !oneClickCfg?.schemeSecret.isNullOrBlank()
            )
        }
    }

    /**
     * A cached non-blank id is returned without checking loginEnabled. Otherwise the config is
     * fetched, loginEnabled must be true and appid non-blank, or an IllegalStateException is
     * thrown. On success the id is cached in state and wxLoginVisible is set.
     */
    private suspend fun ensureWxAppId(): String {
        val cached = _state.value.wxAppId.takeIf { it.isNotBlank() }
        if (cached != null) return cached
        val cfg = authRepo.getWxAppConfig()
        val appId = cfg.appid.orEmpty()
        // A null loginEnabled counts as disabled, just like false.
        if (cfg.loginEnabled != true || appId.isBlank()) {
            throw IllegalStateException("App 微信登录暂不可用")
        }
        _state.value = _state.value.copy(wxLoginVisible = true, wxAppId = appId)
        return appId
    }
}
