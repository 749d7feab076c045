package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.util.resolveRealnameVerified
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Default hint text, written as Unicode escapes rather than literal characters.
 */
private const val DEFAULT_REALNAME_HINT = "\u8bf7\u5148\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1\u540e\u518d\u4f7f\u7528\u76f8\u5173\u529f\u80fd\u3002"

/** 未读消息轮询间隔。 */
private const val UNREAD_POLL_INTERVAL_MS = 30_000L

/**
 * 「我的」页 VM：用户信息、云豆余额、产品统计、未读消息、充值入口开关、邀请 banner、退出登录。
 */
class ProfileViewModel : BaseViewModel() {

    private val session = ServiceLocator.session
    private val userRepo = ServiceLocator.userRepository
    private val promoRepo = ServiceLocator.promoRepository
    private val authRepo = ServiceLocator.authRepository
    private val inviteBannerStore = ServiceLocator.inviteBannerStore

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    private var refreshJob: Job? = null
    private var unreadJob: Job? = null

    init {
        // Follows login and logout: a logged-out session resets the page to its defaults, keeping
        // only the recharge switch, which does not depend on the user.
        viewModelScope.launch {
            session.state.collect { s ->
                _state.value = if (s.loggedIn) {
                    _state.value.copy(loggedIn = true, mobile = s.mobile ?: _state.value.mobile)
                } else {
                    ProfileUiState(rechargeEnabled = _state.value.rechargeEnabled)
                }
            }
        }
    }

    fun refresh() {
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            loadRechargeConfig()
            if (!session.isLoggedIn) return@launch
            val userId = session.userId
            // The cached answer shows at once; without one the banner space stays reserved until
            // the invite info arrives.
            val cachedBanner = inviteBannerStore.getVisible(userId)
            _state.value = _state.value.copy(
                loading = true,
                showInviteBanner = cachedBanner == true,
                inviteBannerKnown = cachedBanner != null,
            )
            try {
                val info = userRepo.getUserInfo()
                _state.value = _state.value.copy(
                    mobile = info.mobile ?: _state.value.mobile,
                    balance = info.balance ?: "0.00",
                    realnameVerified = resolveRealnameVerified(info),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleError(e)
            }
            // The session may have ended while user info loaded (an expired login).
            if (!session.isLoggedIn) return@launch
            // Counts keep their last values when the request fails.
            attempt { userRepo.getProductsStats() }?.let { stats ->
                _state.value = _state.value.copy(
                    expiring = stats.expiring ?: 0,
                    activeTotal = stats.activeTotal ?: 0,
                )
            }
            loadUnreadCount()
            val visible = attempt { promoRepo.getInviteInfo().isAvailableForApp }
            if (visible != null) inviteBannerStore.setVisible(userId, visible)
            // Without an answer the reserved space is released; a cached answer stays.
            _state.value = _state.value.copy(
                showInviteBanner = visible ?: _state.value.showInviteBanner,
                inviteBannerKnown = true,
                loading = false,
            )
        }
    }

    /** 周期刷新未读数；已在轮询时不重复启动。 */
    fun startUnreadPolling() {
        if (unreadJob?.isActive == true) return
        unreadJob = viewModelScope.launch {
            while (isActive) {
                delay(UNREAD_POLL_INTERVAL_MS)
                if (session.isLoggedIn) loadUnreadCount()
            }
        }
    }

    fun stopUnreadPolling() {
        unreadJob?.cancel()
        unreadJob = null
    }

    fun logout() {
        viewModelScope.launch {
            stopUnreadPolling()
            refreshJob?.cancel()
            // Clears the session; the session collector then resets the page.
            authRepo.logout()
        }
    }

    /** The badge keeps its last value when the request fails. */
    private suspend fun loadUnreadCount() {
        attempt { userRepo.getNoticeUnreadCount() }?.let { count ->
            _state.value = _state.value.copy(unreadCount = count)
        }
    }

    /** The entry keeps its last state (shown by default) when the request fails. */
    private suspend fun loadRechargeConfig() {
        attempt { userRepo.getRechargeConfig() }?.let { config ->
            _state.value = _state.value.copy(rechargeEnabled = config.rechargePageEnabled ?: true)
        }
    }

    /** Null on failure; cancellation still propagates. */
    private inline fun <T> attempt(block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
