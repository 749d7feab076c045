/*
 * Loads withdrawal records page by page from the cloud shop repository into a StateFlow the UI
 * observes. Startup and refresh restart at page 1, and loadMore appends the next page while
 * hasMore holds. The loading flag drops any call made while a request is running. The page counter
 * advances only when a page returns items.
 */
package com.solmelia.app.ui.cloudshop

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 云店提现记录列表 */
class WithdrawRecordsViewModel : BaseViewModel() {

    private val repo = ServiceLocator.cloudShopRepository
    private val pageSize = 20
    private var page = 1
    private var total = 0
    private var loading = false

    private val _state = MutableStateFlow(WithdrawRecordsUiState())
    val state: StateFlow<WithdrawRecordsUiState> = _state.asStateFlow()

    init { load(reset = true) }

    fun refresh() = load(reset = true)

    fun loadMore() {
        if (loading || !_state.value.hasMore) return
        load(reset = false)
    }

    private fun load(reset: Boolean) {
        if (loading) return
        loading = true
        val prevPage = page
        if (reset) {
            page = 1
            _state.value = _state.value.copy(initialLoading = true)
        }
        viewModelScope.launch {
            try {
                val data = repo.getWithdrawals(page, pageSize)
                // 无 list 视为空
                val items = data.list ?: emptyList()
                // The total is taken from pagination.total first, then from the top-level total,
                // and is 0 if neither is present.
                total = data.pagination?.total ?: data.total ?: 0
                val merged = if (reset) items else _state.value.list + items
                // With a known total, more pages remain while the merged list is shorter, so 40 of
                // 45 gives true. Without a total, a full page of 20 items is taken to mean another
                // page may follow.
                val hasMore = if (total > 0) merged.size < total else items.size >= pageSize
                if (items.isNotEmpty()) page++
                _state.value = _state.value.copy(
                    list = merged, initialLoading = false, refreshing = false, hasMore = hasMore
                )
            } catch (e: Exception) {
                // 结束加载状态，保留已有列表
                handleError(e)
                // Restores the page counter so it still matches the list that is kept on failure.
                page = prevPage
                _state.value = _state.value.copy(initialLoading = false, refreshing = false)
            } finally {
                loading = false
            }
        }
    }
}
