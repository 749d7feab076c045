package com.solmelia.app.ui.mall

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.MallProduct
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the mall screen's group tabs and product list in one StateFlow, and keeps the results of
 * earlier product fetches per group so that switching tabs can skip the network.
 */
class MallViewModel : BaseViewModel() {
    private val repo = ServiceLocator.mallRepository

    private val _state = MutableStateFlow(MallUiState())
    val state: StateFlow<MallUiState> = _state.asStateFlow()

    /**
     * Keyed by group id and filled only after a fetch returns; fetchProducts also uses it as a
     * fallback when a detail request fails.
     */
    private val productCache = mutableMapOf<Int, List<MallProduct>>()
    /**
     * onPageVisible and loadProducts each take a new number here, and a coroutine drops its result
     * if a newer request has started since, so the last request always wins.
     */
    private var contentRequestSeq = 0

    /** 当前是否已登录（商品卡片「立即开通」据此决定下单或去登录）。 */
    val isLoggedIn: Boolean get() = repo.isLoggedIn

    /**
     * 每次进入页面均主动拉取分组。
     */
    fun onPageVisible(preferredGroupId: Int? = null) {
        // A group id of zero or less counts as no preference.
        val wantedGroupId = preferredGroupId?.takeIf { it > 0 }
        val initialState = _state.value
        // When groups are already known, the wanted tab is selected at once from the cache, or
        // shown as loading if nothing is cached, before the network refresh runs.
        if (wantedGroupId != null && initialState.groups.isNotEmpty()) {
            val idx = initialState.groups.indexOfFirst { it.id == wantedGroupId }
            if (idx >= 0 && idx != initialState.selectedIndex) {
                val cached = productCache[wantedGroupId]
                _state.value = initialState.copy(
                    selectedIndex = idx,
                    products = cached.orEmpty(),
                    loadingProducts = cached == null,
                )
            }
        }
        val snap = _state.value
        // Only the first load, with no groups yet, is blocking: it alone shows the full loading
        // state and reports errors.
        val blocking = snap.groups.isEmpty()
        val seq = ++contentRequestSeq
        if (blocking && !snap.loading) {
            _state.value = snap.copy(loading = true)
        }
        viewModelScope.launch {
            try {
                val groups = repo.getGroups()
                if (seq != contentRequestSeq) return@launch
                // Reads from snap, so the tab chosen above is kept unless the new group list no
                // longer contains it.
                val prevSelectedGroupId = snap.groups.getOrNull(snap.selectedIndex)?.id
                val preferredGroupId = wantedGroupId ?: prevSelectedGroupId
                // For example, preferred id 7 missing from the new groups gives indexOfFirst = -1,
                // which is coerced to 0, the first tab.
                val nextIndex = when {
                    preferredGroupId == null -> 0
                    else -> groups.indexOfFirst { it.id == preferredGroupId }.coerceAtLeast(0)
                }
                val targetGroupId = groups.getOrNull(nextIndex)?.id
                // An empty group list has no target id, so products become an empty list without a
                // request.
                val products = targetGroupId?.let { fetchProducts(it) } ?: emptyList()
                if (seq != contentRequestSeq) return@launch
                if (targetGroupId != null) productCache[targetGroupId] = products

                val cur = _state.value
                val oldGroups = cur.groups
                val oldSelected = cur.selectedIndex
                val oldProducts = cur.products
                val dataChanged = oldGroups != groups ||
                        oldSelected != nextIndex ||
                        oldProducts != products
                // A background refresh that changed nothing and has no spinner to clear leaves the
                // state as it is.
                if (!blocking && !dataChanged && !cur.loading && !cur.loadingProducts) {
                    return@launch
                }
                _state.value = cur.copy(
                    groups = groups,
                    selectedIndex = nextIndex,
                    products = products,
                    loading = false,
                    loadingProducts = false,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (seq != contentRequestSeq) return@launch
                // Background refresh failures are silent; only a pending product spinner is
                // cleared, and the old content stays visible.
                if (blocking) {
                    handleError(e)
                    _state.value = _state.value.copy(loading = false, loadingProducts = false)
                } else if (_state.value.loadingProducts) {
                    _state.value = _state.value.copy(loadingProducts = false)
                }
            }
        }
    }

    fun selectGroup(index: Int) {
        // The index is not range-checked here; an index outside groups makes loadProducts clear
        // the list.
        if (index == _state.value.selectedIndex) return
        _state.value = _state.value.copy(selectedIndex = index)
        loadProducts(index)
    }

    fun buy(
        product: MallProduct,
        onOrder: (productId: Int, productName: String, productContent: String?, groupId: Int?) -> Unit,
        onLogin: () -> Unit,
    ) {
        val id = product.id
        if (id == null) {
            toast("商品信息异常")
            return
        }
        if (!repo.isLoggedIn) {
            toast("请先登录")
            onLogin()
            return
        }
        // The group id comes from the product itself first, then from the currently selected tab.
        val gid = product.groupId ?: product.productGroupId ?: _state.value.groups.getOrNull(_state.value.selectedIndex)?.id
        onOrder(id, product.name.orEmpty(), product.intro, gid)
    }

    private fun loadProducts(index: Int) {
        val groupId = _state.value.groups.getOrNull(index)?.id ?: run {
            _state.value = _state.value.copy(products = emptyList(), loading = false, loadingProducts = false)
            return
        }
        // The number is taken before the cache check, so a cache hit also makes any older
        // in-flight load drop its result.
        val seq = ++contentRequestSeq
        productCache[groupId]?.let {
            _state.value = _state.value.copy(products = it, loading = false, loadingProducts = false)
            return
        }
        viewModelScope.launch {
            // The spinner is only set when a real fetch follows, never on a cache hit.
            _state.value = _state.value.copy(loadingProducts = true)
            try {
                val fetched = fetchProducts(groupId)
                // The cache is written before the sequence check, so a superseded fetch still
                // fills the cache for later tab switches.
                productCache[groupId] = fetched
                if (seq != contentRequestSeq) return@launch
                _state.value = _state.value.copy(products = fetched, loading = false, loadingProducts = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (seq != contentRequestSeq) return@launch
                handleError(e)
                _state.value = _state.value.copy(products = emptyList(), loading = false, loadingProducts = false)
            }
        }
    }

    /**
     * Loads the group's list, then requests details one product at a time. List fields win, except
     * packages, specs and ydOptions, where the detail's value wins. Items with no id are kept
     * unchanged. A failure of getProducts itself propagates to the caller.
     */
    private suspend fun fetchProducts(groupId: Int): List<MallProduct> {
        val list = repo.getProducts(groupId)
        return list.map { item ->
            val id = item.id ?: return@map item
            // On a failed detail request, fall back to the cached copy of the same product.
            val detail = try {
                repo.getProductDetail(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // With no cached copy either, the item is returned unchanged.
                productCache[groupId]?.firstOrNull { cached -> cached.id == id }
            } ?: return@map item
            item.copy(
                intro = item.intro ?: detail.intro,
                description = item.description ?: detail.description,
                tag = item.tag ?: detail.tag,
                tagText = item.tagText ?: detail.tagText,
                productTag = item.productTag ?: detail.productTag,
                tags = item.tags ?: detail.tags,
                packages = detail.packages ?: item.packages,
                specs = detail.specs ?: item.specs,
                ydOptions = detail.ydOptions ?: item.ydOptions,
                durationText = item.durationText ?: detail.durationText,
                minPrice = item.minPrice ?: detail.minPrice,
                price = item.price ?: detail.price,
            )
        }
    }
}
