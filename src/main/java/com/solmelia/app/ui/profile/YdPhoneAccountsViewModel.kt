/*
 * Loads the user's phone accounts into a single state flow and runs account creation behind a
 * simulated progress dialog. create looks up a product, submits the account, then polls the
 * account list until an account with a new id and a user id appears. It then sets the dialog to
 * success, pending or failure. While the status is Creating, a timer job moves the percentage
 * toward 95, and each finishing path cancels that job first. A flag lets only one poll loop run at
 * a time.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.YdPhoneAccount
import com.solmelia.app.data.repository.YdPhoneAccountRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class YdPhoneAccountsViewModel : BaseViewModel() {
    private val repo: YdPhoneAccountRepository = ServiceLocator.ydPhoneAccountRepository

    private val _state = MutableStateFlow(YdPhoneAccountsUiState())
    val state: StateFlow<YdPhoneAccountsUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun refresh() = load()

    override fun onCleared() {
        stopProgressTimer()
        super.onCleared()
    }

    private fun load() {
        viewModelScope.launch {
            // Starting a load leaves refreshing unchanged, but both outcomes clear it along with
            // initialLoading.
            _state.value = _state.value.copy(initialLoading = true)
            try {
                val list = repo.getAccounts()
                _state.value = _state.value.copy(list = list, initialLoading = false, refreshing = false)
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(initialLoading = false, refreshing = false)
            }
        }
    }

    fun create(email: String, onCreateModalClosed: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(submitting = true)
            // Snapshot of the ids that exist before submitting. If the fetch fails, the list
            // already in state is used instead. Ids are trimmed and blank or null ones dropped, so
            // only a non-blank id missing from this set counts as new.
            val beforeIds = runCatching { repo.getAccounts() }.getOrElse { _state.value.list }.mapNotNull { a -> a.id?.trim()?.takeIf { it.isNotBlank() } }.toSet()
            try {
                val product = repo.findFirstYdPhoneProduct()
                    ?: error("未找到移动云手机商品，请联系客服")
                val pid = product.id ?: error("商品 ID 无效")
                repo.createAccount(pid, email)
                // The create modal closes before the progress dialog opens, on both the success
                // and failure paths.
                onCreateModalClosed()
                openProgress()
                // Suspends for up to 25 fetches spaced 1.2 s apart, about 29 s. A false result
                // shows the pending state, not failure.
                val finished = pollRefreshAccounts(beforeIds)
                if (finished) {
                    finishProgressSuccess()
                } else {
                    finishProgressPending()
                }
            } catch (e: Exception) {
                onCreateModalClosed()
                // A failure raised before openProgress, such as a missing product, first opens the
                // dialog so the failure has somewhere to show.
                if (_state.value.showProgress) {
                    finishProgressFail(e.message)
                } else {
                    openProgress()
                    finishProgressFail(e.message)
                }
                // Still refresh the list in case the account was created despite the error
                pollRefreshAccounts(beforeIds)
            } finally {
                _state.value = _state.value.copy(submitting = false)
            }
        }
    }

    fun closeProgress() {
        // The dialog cannot be dismissed while creation is still in progress.
        if (_state.value.progressStatus == ProfileCreateProgressStatus.Creating) return
        stopProgressTimer()
        _state.value = _state.value.copy(showProgress = false)
    }

    private var progressTimerJob: Job? = null
    private var listPolling = false

    private fun openProgress() {
        stopProgressTimer()
        _state.value = _state.value.copy(
            showProgress = true,
            progressStatus = ProfileCreateProgressStatus.Creating,
            progressTitle = "正在创建账号",
            progressDesc = "正在向移动云提交创建请求，请稍候…",
            progressPercent = 8,
        )
        progressTimerJob = viewModelScope.launch {
            while (_state.value.progressStatus == ProfileCreateProgressStatus.Creating &&
                _state.value.progressPercent < 95
            ) {
                delay(220)
                val current = _state.value.progressPercent
                // Each tick adds 8% of the remaining gap to 95, rounded, with a minimum of 1. From
                // 8, (87 × 0.08) rounds to 7, giving 15. At 90, 0.4 rounds to 0, so the step is 1.
                // The loop therefore always reaches 95 and stops.
                val step = ((95 - current) * 0.08).roundToInt().coerceAtLeast(1)
                _state.value = _state.value.copy(progressPercent = (current + step).coerceAtMost(95))
            }
        }
    }

    private fun finishProgressSuccess() {
        stopProgressTimer()
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Success,
            progressTitle = "创建成功",
            progressDesc = "账号已创建完成，可在列表中查看。",
            progressPercent = 100,
        )
    }

    private fun finishProgressFail(message: String?) {
        stopProgressTimer()
        // The percentage is left wherever the timer stopped, unlike success and pending, which set
        // it explicitly.
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Failed,
            progressTitle = "创建失败",
            progressDesc = message?.takeIf { it.isNotBlank() } ?: "账号创建失败，请稍后重试。",
        )
    }

    private fun finishProgressPending() {
        stopProgressTimer()
        _state.value = _state.value.copy(
            progressStatus = ProfileCreateProgressStatus.Pending,
            progressTitle = "创建处理中",
            progressDesc = "任务已提交，仍在后台处理，请稍后下拉刷新查看结果。",
            progressPercent = 95,
        )
    }

    private fun stopProgressTimer() {
        progressTimerJob?.cancel()
        progressTimerJob = null
    }

    /**
     * 拉取列表并与「点击下单前」快照对比：出现新 id 且 userId 非空时视为完成。
     */
    private suspend fun pollRefreshAccounts(beforeIds: Set<String>): Boolean {
        // A second call while polling returns false at once without fetching, which create turns
        // into the pending state.
        if (listPolling) return false
        listPolling = true
        try {
            repeat(25) { attempt ->
                val list = runCatching { repo.getAccounts() }.getOrElse { _state.value.list }
                _state.value = _state.value.copy(list = list)
                if (hasAccountWithUserId(list, beforeIds)) return true
                // No wait follows the 25th and last attempt.
                if (attempt < 24) delay(1_200)
            }
            return false
        } finally {
            listPolling = false
        }
    }

    private fun hasAccountWithUserId(
        list: List<YdPhoneAccount>,
        beforeIds: Set<String>,
    ): Boolean {
        for (a in list) {
            val id = a.id?.trim().orEmpty()
            if (id.isBlank()) continue
            // An id that is new but still has a blank userId does not count, so polling continues
            // until the user id is filled in.
            val isNew = id !in beforeIds
            val hasUserId = !a.userId.isNullOrBlank()
            if (isNew && hasUserId) return true
        }
        return false
    }
}
