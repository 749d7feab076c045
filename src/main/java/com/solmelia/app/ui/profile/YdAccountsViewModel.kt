/*
 * Keeps the UI state for an account list and drives account creation. The list loads on
 * construction and on refresh; creating submits a request, then shows a progress panel whose
 * percent a timer raises toward 95 while the list is polled for an id absent before the request.
 * The poll result picks success, failure with the new row's error text, or pending. State changes
 * go through immutable copies of one StateFlow, alongside the timer job and a polling flag.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class YdAccountsViewModel : BaseViewModel() {
    private val repo = ServiceLocator.ydAccountRepository
    private var progressTimerJob: Job? = null
    /**
     * Set while a poll runs; a second concurrent poll returns found=false at once instead of
     * polling.
     */
    private var listPolling: Boolean = false

    private val _state = MutableStateFlow(YdAccountsUiState())
    val state: StateFlow<YdAccountsUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun refresh() {
        _state.value = _state.value.copy(refreshing = true)
        load()
    }

    override fun onCleared() {
        stopProgressTimer()
        super.onCleared()
    }

    private fun load() {
        viewModelScope.launch {
            // A pull-to-refresh has already set refreshing, so the full-screen initial loader is
            // shown only for loads not started by refresh().
            _state.value = _state.value.copy(initialLoading = !_state.value.refreshing)
            try {
                val list = repo.getAccounts()
                _state.value = _state.value.copy(list = list, initialLoading = false, refreshing = false)
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(initialLoading = false, refreshing = false)
            }
        }
    }

    fun create(mobile: String, mail: String, onCreateModalClosed: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(submitting = true)
            // Ids known before creation, used to detect the newly created account
            val beforeIds = runCatching { repo.getAccounts() }.getOrElse { _state.value.list }
                .mapNotNull { it.id?.trim()?.takeIf(String::isNotBlank) }
                .toSet()
            try {
                // Blank fields are sent as null.
                repo.createAccount(mobile.takeIf { it.isNotBlank() }, mail.takeIf { it.isNotBlank() })
                onCreateModalClosed()
                openProgress()
                val pollResult = pollRefreshAccounts(beforeIds)
                // No new id within the polling window means the task may still be running, so the
                // panel shows Pending rather than failure.
                if (!pollResult.found) {
                    finishProgressPending()
                } else {
                    val errorMsg = pollResult.failReason?.takeIf { it.isNotBlank() }
                    if (errorMsg != null) {
                        finishProgressFail(errorMsg)
                    } else {
                        finishProgressSuccess()
                    }
                }
            } catch (e: Exception) {
                onCreateModalClosed()
                // The panel is opened first if the request failed before openProgress ran, so the
                // failure always appears in it.
                if (_state.value.showProgress) {
                    finishProgressFail(e.message)
                } else {
                    openProgress()
                    finishProgressFail(e.message)
                }
                // The list is still polled after a failure to refresh what is shown; the poll
                // result is ignored.
                pollRefreshAccounts(beforeIds)
            } finally {
                _state.value = _state.value.copy(submitting = false)
            }
        }
    }

    fun closeProgress() {
        // The panel cannot be dismissed while creation is still in progress.
        if (_state.value.progressStatus == ProfileCreateProgressStatus.Creating) return
        stopProgressTimer()
        _state.value = _state.value.copy(showProgress = false)
    }

    private fun openProgress() {
        stopProgressTimer()
        _state.value = _state.value.copy(
            showProgress = true,
            progressStatus = ProfileCreateProgressStatus.Creating,
            progressTitle = "正在创建账号",
            progressDesc = "正在向移动云提交创建请求，请稍候…",
            progressPercent = 8
        )
        progressTimerJob = viewModelScope.launch {
            while (_state.value.progressStatus == ProfileCreateProgressStatus.Creating &&
                _state.value.progressPercent < 95
            ) {
                delay(220)
                val current = _state.value.progressPercent
                // Each tick adds 8% of the remaining gap to 95, at least 1: from 8, 87 * 0.08 =
                // 6.96 rounds to 7, giving 15; at 94, 0.08 rounds to 0, so the step is 1 and the
                // percent stops at 95.
                val step = maxOf(1, ((95 - current) * 0.08).roundToInt())
                _state.value = _state.value.copy(progressPercent = minOf(95, current + step))
            }
        }
    }

    private fun finishProgressSuccess() {
        stopProgressTimer()
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Success,
            progressTitle = "创建成功",
            progressDesc = "账号已创建完成，可在列表中查看并复制。",
            progressPercent = 100
        )
    }

    private fun finishProgressFail(message: String?) {
        stopProgressTimer()
        // A null or blank message falls back to the generic failure text.
        val msg = message?.takeIf { it.isNotBlank() } ?: "账号创建失败，请稍后重试。"
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Failed,
            progressTitle = "创建失败",
            progressDesc = msg
        )
    }

    private fun finishProgressPending() {
        stopProgressTimer()
        // The percent stays at 95, the cap the timer climbs to.
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Pending,
            progressTitle = "创建处理中",
            progressDesc = "任务已提交，仍在后台处理，请稍后下拉刷新查看结果。",
            progressPercent = 95
        )
    }

    private fun stopProgressTimer() {
        progressTimerJob?.cancel()
        // Cleared so the next openProgress starts from a fresh job.
        progressTimerJob = null
    }

    private suspend fun pollRefreshAccounts(beforeIds: Set<String>): YdAccountPollResult {
        if (listPolling) return YdAccountPollResult(found = false)
        listPolling = true
        try {
            // Up to 25 list fetches with 24 waits of 1.2 s between them, about 29 s of delay in
            // total.
            repeat(25) { attempt ->
                val accounts = runCatching { repo.getAccounts() }.getOrElse { _state.value.list }
                _state.value = _state.value.copy(list = accounts)
                val hit = accounts.filter { r ->
                    val id = r.id?.trim().orEmpty()
                    id.isNotBlank() && id !in beforeIds
                }
                if (hit.isNotEmpty()) {
                    // The first new row with a non-blank errorMsg supplies the failure text; if no
                    // such row exists, the result counts as success.
                    val failReason = hit.firstNotNullOfOrNull { r ->
                        r.errorMsg?.trim()?.takeIf { it.isNotBlank() }
                    }
                    return YdAccountPollResult(found = true, failReason = failReason)
                }
                // No wait after the final attempt.
                if (attempt < 24) delay(1200)
            }
            return YdAccountPollResult(found = false)
        } finally {
            // Reset in finally so cancellation or an exception cannot leave polling blocked.
            listPolling = false
        }
    }
}
