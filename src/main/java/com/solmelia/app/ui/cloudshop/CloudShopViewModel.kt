/*
 * Holds the cloud shop screen's state in one StateFlow: the bean balance, a paged product list and
 * a purchase dialog. Products load page by page, and the loading flag stops requests from
 * overlapping. A purchase runs in order: openPurchase picks the target, confirmPurchase sends it
 * and stores the result and new balance, and closePurchase is refused while it runs.
 */
package com.solmelia.app.ui.cloudshop

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudShopProduct
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CloudShopViewModel : BaseViewModel() {

    private val repo = ServiceLocator.cloudShopRepository

    private val _state = MutableStateFlow(CloudShopUiState())
    val state: StateFlow<CloudShopUiState> = _state.asStateFlow()

    private var page = 1
    private val pageSize = 20
    private var total = 0
    /**
     * Set before the coroutine starts and cleared in finally, so a second call made meanwhile
     * returns at once.
     */
    private var loading = false

    init {
        loadInfo()
        loadProducts(reset = true)
    }

    fun refresh() {
        loadInfo()
        loadProducts(reset = true)
    }

    fun loadMore() {
        if (loading || !_state.value.hasMore) return
        loadProducts(reset = false)
    }

    fun loadInfo() {
        viewModelScope.launch {
            // A failed or null response leaves the shown balance as it was.
            val data = runCatching { repo.getInfo() }.getOrNull() ?: return@launch
            _state.value = _state.value.copy(cloudBeans = data.cloudBeans)
        }
    }

    private fun loadProducts(reset: Boolean) {
        if (loading) return
        loading = true
        // A reset always asks for page 1; otherwise page holds the next page to fetch.
        val requestPage = if (reset) 1 else page
        if (reset) {
            _state.value = _state.value.copy(initialLoading = true)
        }
        viewModelScope.launch {
            try {
                val data = repo.getProducts(page = requestPage, pageSize = pageSize)
                val list = data.list ?: emptyList()
                // The pagination total wins over the top-level total, and 0 means unknown.
                total = data.pagination?.total ?: data.total ?: 0
                // With total 45 and pages of 20, two pages give 40 < 45 so hasMore stays true; a
                // third page of 5 reaches 45 and ends it.
                val merged = if (reset) list else _state.value.products + list
                // Without a known total, a full page means more may follow
                val hasMore = if (total > 0) merged.size < total else list.size >= pageSize
                // An empty page leaves page unchanged, so the next loadMore asks for the same page
                // again.
                page = requestPage + if (list.isNotEmpty()) 1 else 0
                _state.value = _state.value.copy(
                    initialLoading = false,
                    refreshing = false,
                    products = merged,
                    hasMore = hasMore
                )
            } catch (e: Exception) {
                handleError(e)
                // Products and hasMore are left as they were on failure.
                _state.value = _state.value.copy(initialLoading = false, refreshing = false)
            } finally {
                loading = false
            }
        }
    }

    fun openPurchase(product: CloudShopProduct) {
        _state.value = _state.value.copy(purchaseTarget = product, purchaseResult = null)
    }

    fun closePurchase() {
        if (_state.value.purchasing) return
        _state.value = _state.value.copy(purchaseTarget = null, purchaseResult = null)
    }

    fun confirmPurchase() {
        val target = _state.value.purchaseTarget ?: return
        val id = target.id ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(purchasing = true)
            try {
                val result = repo.purchase(id)
                // The old balance is kept when the result carries no remaining beans.
                _state.value = _state.value.copy(
                    cloudBeans = result.remainingCloudBeans ?: _state.value.cloudBeans,
                    purchaseResult = result
                )
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // Runs on success and failure alike, so the dialog can always be closed
                // afterwards.
                _state.value = _state.value.copy(purchasing = false)
            }
        }
    }
}
