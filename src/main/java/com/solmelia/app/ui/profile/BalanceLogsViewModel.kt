/*
 * Pages the balance log list into one state flow and starts a reset load on creation. Filter
 * changes, refresh and scroll-end loading all go through load. A loading flag and a generation
 * counter make sure only the newest request's result is applied, and the page counter moves
 * forward only after a non-empty page.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.repository.WalletRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 余额明细 VM。
 *
 * 分页：page / pageSize=20；hasMore 由 pagination 或本页条数判定。
 */
class BalanceLogsViewModel : BaseViewModel() {

    private val repo = ServiceLocator.walletRepository
    private val pageSize = 20
    private var page = 1
    private var loading = false
    private var generation = 0

    private val _state = MutableStateFlow(BalanceLogsUiState())
    val state: StateFlow<BalanceLogsUiState> = _state.asStateFlow()

    init { load(reset = true) }

    fun setFilter(type: Int?) {
        if (_state.value.filter == type) return
        _state.value = _state.value.copy(filter = type)
        load(reset = true)
    }

    /** 刷新：回第1页重新加载。 */
    fun refresh() = load(reset = true)

    /** 触底加载更多。 */
    fun loadMore() {
        if (loading || !_state.value.hasMore) return
        load(reset = false)
    }

    private fun load(reset: Boolean) {
        // Only one request's result is applied at a time. A reset supersedes one in flight;
        // other calls made while one is in flight are dropped.
        if (loading && !reset) return
        loading = true
        // Each call raises generation. A reset started while an older load is running turns that
        // older coroutine's result, error and finally steps into no-ops.
        val gen = ++generation
        val prevPage = page
        if (reset) {
            page = 1
            _state.value = _state.value.copy(refreshing = true)
        }
        viewModelScope.launch {
            try {
                val data = repo.getBalanceLogs(page, pageSize, _state.value.filter)
                if (gen != generation) return@launch
                val items = data.list ?: emptyList()
                val merged = if (reset) items else _state.value.logs + items
                // Server pagination wins when present. Otherwise a full page means there is more:
                // 20 items gives true, 19 gives false.
                val hasMore = data.pagination?.hasMore ?: (items.size >= pageSize)
                // An empty page leaves the page number where it is.
                if (items.isNotEmpty()) page += 1
                _state.value = _state.value.copy(
                    logs = merged,
                    currentBalance = data.currentBalance ?: _state.value.currentBalance,
                    refreshing = false,
                    initialLoading = false,
                    hasMore = hasMore
                )
            } catch (e: Exception) {
                if (gen != generation) return@launch
                handleError(e)
                // Restores the page number from before this call, so a failed reset puts it back
                // to where it was instead of leaving it at 1.
                page = prevPage
                _state.value = _state.value.copy(refreshing = false, initialLoading = false)
            } finally {
                // Only the newest request clears the flag. A superseded one must not clear it,
                // because the newer request is still running.
                if (gen == generation) loading = false
            }
        }
    }
}
