/*
 * Runs the account cancellation screen. load checks the session, fetches cancellation status, user
 * info and a notice in parallel, fills status gaps from the user info and publishes everything in
 * state. applyCancel submits a request, stores the returned status and reports through a callback
 * whether it is pending. requiresLogin is raised when there is no session or an auth error occurs,
 * and the init collector clears it once the session reports a login.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.ApiException
import com.solmelia.app.data.remote.dto.AccountCancelStatusData
import com.solmelia.app.data.remote.dto.UserInfoData
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountCancelViewModel : BaseViewModel() {

    private val session = ServiceLocator.session
    private val repo = ServiceLocator.accountCancelRepository

    private val _state = MutableStateFlow(AccountCancelUiState())
    val state: StateFlow<AccountCancelUiState> = _state.asStateFlow()

    private val _requiresLogin = MutableStateFlow(false)
    /**
     * Set true by load on a missing session or an auth ApiException; only the init collector sets
     * it back to false.
     */
    val requiresLogin: StateFlow<Boolean> = _requiresLogin.asStateFlow()

    init {
        // A login asked for earlier is settled once a session exists, so coming back here from
        // login does not open login again.
        viewModelScope.launch { session.state.collect { if (it.loggedIn) _requiresLogin.value = false } }
    }

    fun load() {
        if (!session.isLoggedIn) {
            _requiresLogin.value = true
            // No fetch runs without a session, and loading is forced off so no spinner is left
            // showing.
            _state.value = _state.value.copy(loading = false)
            toast("请先登录")
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            try {
                // Only a status failure aborts the load. A failed user-info call becomes null and
                // a failed notice becomes an empty string, so the screen still renders.
                // Wrapped so a failed status reaches the catch below instead of failing the
                // launch (an async failure would otherwise end the app).
                val statusDeferred = async { runCatching { repo.getStatus() } }
                val userDeferred = async { runCatching { repo.getUserInfo() }.getOrNull() }
                val noticeDeferred = async {
                    runCatching { repo.getNotice() }.getOrDefault("")
                }

                val user = userDeferred.await()
                // getOrThrow rethrows a wrapped status failure into the catch; user and notice
                // already have their fallback values by then.
                var status = statusDeferred.await().getOrThrow()
                status = mergeStatus(status, user)

                // Balance is parsed from text: "12.5" gives 12.5, while a non-numeric value or
                // missing user info gives 0.0.
                _state.value = _state.value.copy(
                    loading = false,
                    notice = noticeDeferred.await(),
                    balance = user?.balance?.toDoubleOrNull() ?: 0.0,
                    status = status,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false)
                // Only auth errors ask for login; every caught failure still goes to handleError.
                if (e is ApiException && e.isAuthError) {
                    _requiresLogin.value = true
                }
                handleError(e)
            }
        }
    }

    fun applyCancel(onPendingChanged: (Boolean) -> Unit) {
        val current = _state.value
        // Ignores calls while a submission is running, since applying stays true until the finally
        // block.
        if (current.applying) return
        if (!current.canApply) {
            // When canApply is false for any other reason, the call returns silently.
            if (current.balanceNegative) toast("余额为负，无法申请注销")
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(applying = true)
            try {
                val data = repo.apply()
                // The apply response replaces the status as is, without the user-info merge that
                // load uses.
                _state.value = _state.value.copy(status = data)
                onPendingChanged(data.isPending())
                toast("注销申请已提交")
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // Runs after success and failure alike, so applying never stays stuck on true.
                _state.value = _state.value.copy(applying = false)
            }
        }
    }

    // Fills fields missing from the status response with the ones from the user info.
    private fun mergeStatus(
        status: AccountCancelStatusData,
        user: UserInfoData?,
    ): AccountCancelStatusData {
        if (user == null) return status
        // Status values win and user info only fills nulls: daysRemaining null in status and 5 in
        // user gives 5.
        return status.copy(
            cancellationStatus = status.cancellationStatus ?: user.cancellationStatus,
            cancellationPending = status.cancellationPending ?: user.cancellationPending,
            cancellationCancelled = status.cancellationCancelled ?: user.cancellationCancelled,
            cancellationRequestedAt = status.cancellationRequestedAt ?: user.cancellationRequestedAt,
            cancellationEffectiveAt = status.cancellationEffectiveAt ?: user.cancellationEffectiveAt,
            cancellationCompletedAt = status.cancellationCompletedAt ?: user.cancellationCompletedAt,
            daysRemaining = status.daysRemaining ?: user.daysRemaining,
            cancellationMessage = status.cancellationMessage ?: user.cancellationMessage,
        )
    }
}
