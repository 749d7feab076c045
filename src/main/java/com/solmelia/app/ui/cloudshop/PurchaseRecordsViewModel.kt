/*
 * Pages through purchase orders from the repository and publishes the merged list as a StateFlow.
 * Init and refresh load page one afresh, and loadMore appends the next page only while hasMore
 * holds.
 */
package com.solmelia.app.ui.cloudshop

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 消费记录 ViewModel（分页 & 下拉刷新）。 */
class PurchaseRecordsViewModel : BaseViewModel() {
    private val repo = ServiceLocator.cloudShopRepository
    private val pageSize = 20
    private var page = 1
    private var total = 0
    /**
     * Set before each request and cleared in finally, so overlapping loads are dropped.
     */
    private var loading = false

    private val _state = MutableStateFlow(PurchaseRecordsUiState())
    val state: StateFlow<PurchaseRecordsUiState> = _state.asStateFlow()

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
            _state.value = _state.value.copy(refreshing = true)
        }
        viewModelScope.launch {
            try {
                val data = repo.getOrders(page, pageSize)
                val items = data.orders.orEmpty()
                // Prefers pagination.total, then the top-level total; 0 means no count was given.
                total = data.pagination?.total ?: data.total ?: 0
                val merged = if (reset) items else _state.value.list + items
                // Example: a total of 45 with 40 merged items gives hasMore true; with no total, a
                // full 20-item page implies more.
                val hasMore = if (total > 0) merged.size < total else items.size >= pageSize
                // An empty page leaves page unchanged, so the next loadMore asks for it again.
                if (items.isNotEmpty()) page += 1
                _state.value = _state.value.copy(
                    list = merged,
                    refreshing = false,
                    initialLoading = false,
                    hasMore = hasMore,
                )
            } catch (e: Exception) {
                handleError(e)
                // Puts back the page number that a failed refresh had reset to 1.
                page = prevPage
                _state.value = _state.value.copy(refreshing = false, initialLoading = false)
            } finally {
                loading = false
            }
        }
    }
}
