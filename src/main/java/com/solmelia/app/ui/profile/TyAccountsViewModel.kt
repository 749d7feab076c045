/*
 * Backs a profile screen's account list and a progress dialog for creating and syncing accounts,
 * publishing a single UiState flow that changes only through copies of its current value. Loading
 * fetches the list from the repository, while create and sync record the ready-account count, call
 * the repository, then poll the list until enough new ready accounts appear. The dialog then ends
 * as success, pending or failed. A timer coroutine animates the percentage while the status is
 * Creating and is cancelled whenever the status changes or the ViewModel is cleared.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.TyAccount
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class TyAccountsViewModel : BaseViewModel() {

    private val repo = ServiceLocator.tyAccountRepository
    /**
     * Coroutine driving the percentage animation; openProgress replaces it and stopProgressTimer
     * cancels and clears it.
     */
    private var progressTimerJob: Job? = null
    /**
     * Set only inside pollRefreshAccounts; while it is true, another call returns false at once
     * instead of starting a second poll loop.
     */
    private var listPolling: Boolean = false

    private val _state = MutableStateFlow(TyAccountsUiState())
    val state: StateFlow<TyAccountsUiState> = _state.asStateFlow()

    init { load() }

    fun refresh() { load() }

    override fun onCleared() {
        stopProgressTimer()
        super.onCleared()
    }

    private fun load() {
        viewModelScope.launch {
            reloadAccounts(silent = false)
        }
    }

    /**
     * With silent true, the initialLoading flag and error reporting are skipped, so a background
     * reload neither flashes the loader nor surfaces an error. The refreshing flag is cleared on
     * both paths.
     */
    private suspend fun reloadAccounts(silent: Boolean) {
        if (!silent) {
            _state.value = _state.value.copy(initialLoading = true)
        }
        try {
            val data = repo.getAccounts()
            _state.value = _state.value.copy(list = data, initialLoading = false, refreshing = false)
        } catch (e: Exception) {
            if (!silent) handleError(e)
            _state.value = _state.value.copy(initialLoading = false, refreshing = false)
        }
    }

    fun create(email: String, onCreateModalClosed: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(submitting = true)
            // Baseline of ready accounts before submitting; if this fetch fails the currently
            // shown list is counted instead, so the baseline can be stale.
            val readyBefore = countReadyAccounts(runCatching { repo.getAccounts() }.getOrElse { _state.value.list })
            try {
                val result = repo.createAccount(email)
                // A missing or non-positive count becomes 1 (null to 1, 0 to 1, 3 stays 3), so
                // polling always waits for at least one new ready account.
                val submittedCount = (result.submitted ?: 1).let { if (it > 0) it else 1 }
                onCreateModalClosed()
                openProgress("create")
                if (pollRefreshAccounts(readyBefore, submittedCount)) {
                    finishProgressSuccess("create")
                } else {
                    finishProgressPending("create")
                }
            } catch (e: Exception) {
                onCreateModalClosed()
                // If createAccount throws, openProgress was never reached, so the dialog is opened
                // here before being marked Failed.
                if (!_state.value.showProgress) openProgress("create")
                finishProgressFail(e.message, "create")
                // Polls anyway so an account created despite the error still shows up in the list;
                // the result is ignored and the status stays Failed.
                pollRefreshAccounts(readyBefore, expectedIncrease = 1)
            } finally {
                _state.value = _state.value.copy(submitting = false)
            }
        }
    }

    fun syncAccounts() {
        viewModelScope.launch {
            _state.value = _state.value.copy(syncing = true)
            openProgress("sync")
            val readyBefore = countReadyAccounts(runCatching { repo.getAccounts() }.getOrElse { _state.value.list })
            try {
                val result = repo.syncAccounts()
                val submitted = result.submitted ?: 0
                // Zero or missing means nothing needed building, so the list is reloaded silently
                // and success is shown with its own title and description instead of polling.
                if (submitted <= 0) {
                    reloadAccounts(silent = true)
                    finishProgressSuccess(
                        "sync",
                        title = "同步成功",
                        desc = "已全部同步，无需补建。"
                    )
                } else {
                    if (pollRefreshAccounts(readyBefore, submitted)) {
                        finishProgressSuccess("sync")
                    } else {
                        finishProgressPending("sync")
                    }
                }
            } catch (e: Exception) {
                // Only the failure status is set here; unlike create, no poll follows.
                finishProgressFail(e.message, "sync")
            } finally {
                _state.value = _state.value.copy(syncing = false)
            }
        }
    }

    fun closeProgress() {
        // The dialog cannot be dismissed while a task is still Creating; any other status hides it
        // and stops the timer.
        if (_state.value.progressStatus == ProfileCreateProgressStatus.Creating) return
        stopProgressTimer()
        _state.value = _state.value.copy(showProgress = false)
    }

    private fun countReadyAccounts(list: List<TyAccount>): Int =
        list.count { it.isReady }

    private fun openProgress(mode: String) {
        stopProgressTimer()
        val copy = progressCopy(mode, creating = true)
        // The bar always restarts at 8 percent in the Creating status, which keeps the timer loop
        // below running.
        _state.value = _state.value.copy(
            showProgress = true,
            progressStatus = ProfileCreateProgressStatus.Creating,
            progressTitle = copy.first,
            progressDesc = copy.second,
            progressPercent = 8,
            progressMode = mode
        )
        // Advances the percentage towards 95 in shrinking steps while the task is running.
        progressTimerJob = viewModelScope.launch {
            while (_state.value.progressStatus == ProfileCreateProgressStatus.Creating &&
                _state.value.progressPercent < 95
            ) {
                delay(220)
                val cur = _state.value.progressPercent
                // Step is 8% of the remaining gap, at least 1: at 8 the step is round(6.96)=7,
                // giving 15; at 80 it is round(1.2)=1. The floor of 1 lets the bar reach exactly
                // 95 instead of stalling.
                val step = maxOf(1, ((95 - cur) * 0.08).roundToInt())
                _state.value = _state.value.copy(progressPercent = minOf(95, cur + step))
            }
        }
    }

    private fun finishProgressSuccess(mode: String, title: String? = null, desc: String? = null) {
        stopProgressTimer()
        val copy = progressCopy(mode, success = true)
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Success,
            progressTitle = title ?: copy.first,
            progressDesc = desc ?: copy.second,
            progressPercent = 100
        )
    }

    /**
     * The percentage is left where the animation stopped; a non-blank exception message replaces
     * the default description.
     */
    private fun finishProgressFail(message: String?, mode: String) {
        stopProgressTimer()
        val copy = progressCopy(mode, fail = true)
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Failed,
            progressTitle = copy.first,
            progressDesc = message?.takeIf { it.isNotBlank() } ?: copy.second
        )
    }

    /**
     * Pending pins the bar at 95, the ceiling the animation also stops at.
     */
    private fun finishProgressPending(mode: String) {
        stopProgressTimer()
        val copy = progressCopy(mode, pending = true)
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Pending,
            progressTitle = copy.first,
            progressDesc = copy.second,
            progressPercent = 95
        )
    }

    /**
     * Any mode other than "sync" gets the create texts; the first true flag in the order creating,
     * success, fail, pending picks the pair, and with none set a title with an empty description
     * is returned.
     */
    private fun progressCopy(
        mode: String,
        creating: Boolean = false,
        success: Boolean = false,
        fail: Boolean = false,
        pending: Boolean = false
    ): Pair<String, String> {
        if (mode == "sync") {
            return when {
                creating -> "正在同步账号" to "正在补建缺失资源池账号，请稍候…"
                success -> "同步成功" to "缺失资源池账号已补建完成，可在列表中查看。"
                fail -> "同步失败" to "账号同步失败，请稍后重试。"
                pending -> "同步处理中" to "同步任务已提交，仍在后台处理，请稍后下拉刷新查看结果。"
                else -> "同步账号" to ""
            }
        }
        return when {
            creating -> "正在创建账号" to "正在向天翼云提交创建请求，请稍候…"
            success -> "创建成功" to "账号已创建完成，可在列表中查看。"
            fail -> "创建失败" to "账号创建失败，请稍后重试。"
            pending -> "创建处理中" to "任务已提交，仍在后台处理，请稍后下拉刷新查看结果。"
            else -> "创建账号" to ""
        }
    }

    private fun stopProgressTimer() {
        progressTimerJob?.cancel()
        progressTimerJob = null
    }

    // Reloads the list until the ready count has grown by the expected amount or attempts run out.
    private suspend fun pollRefreshAccounts(beforeReady: Int, expectedIncrease: Int): Boolean {
        // Returning false here makes callers show pending rather than success.
        if (listPolling) return false
        listPolling = true
        try {
            val attempts = 30
            for (i in 0 until attempts) {
                // A failed fetch does not stop polling; that attempt reuses the list already
                // shown, so the UI keeps it.
                val latest = runCatching { repo.getAccounts() }.getOrElse { _state.value.list }
                _state.value = _state.value.copy(list = latest)
                val readyNow = countReadyAccounts(latest)
                // With beforeReady 2 and expectedIncrease 3, success needs readyNow of at least 5;
                // 30 attempts with 1.5 s between them give up to 43.5 s of waiting plus fetch
                // time.
                val safeExpected = maxOf(1, expectedIncrease)
                if (readyNow >= beforeReady + safeExpected) return true
                if (i < attempts - 1) delay(1500)
            }
            return false
        } finally {
            // Reset in finally so cancellation or an exception cannot leave polling blocked.
            listPolling = false
        }
    }
}
