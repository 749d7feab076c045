package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudMemberProductsData
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class CloudViewModel : BaseViewModel() {

    internal val _state = MutableStateFlow(CloudUiState())

    private val productListCache = mutableMapOf<Int, CloudGroupListCache>()
    private val pageSize: Int

    private var listFetchSeq = 0
    private var page = 1
    private fun applyVisibleProductList(items: List<CloudMemberProduct>, pg: CloudProductPagination) {
        page = pg.page
        val prev = _state.value
        val mergedProducts = preserveProductReferences(prev.products, items)
        val productsChanged = cloudProductListChanged(
            prev,
            mergedProducts,
            pg.page,
            pg.pageSize,
            pg.hasMore,
            pg.total,
            pg.totalPages,
        )
        setStateIfChanged(
            prev.copy(
                products = if (productsChanged) mergedProducts else prev.products,
                loading = false,
                listLoading = false,
                hasMore = pg.hasMore,
                page = pg.page,
                pageSize = pg.pageSize,
                total = pg.total,
                totalPages = pg.totalPages,
                listFetching = false,
                listLoadingMore = false,
            )
        )
        // This runs after the state update, so the cache holds the list that was just applied.
        stashCurrentGroupCache()
        syncSelfRemoteCooldowns()
        startYdPhoneSyncPolling()
        startTyCloudSyncPolling()
        startTySelfStatusPolling()
        startSelfRemoteCooldownTicker()
    }

    /** State for switching to [groupId]: the cached list if any, otherwise an empty first page. */
    private fun cachedStateForGroup(groupId: Int, cached: CloudGroupListCache?): CloudUiState {
        val s = _state.value
        if (cached != null) {
            return s.copy(
                activeGroupId = groupId,
                products = cached.products,
                listLoading = false,
                hasMore = cached.hasMore,
                page = cached.page,
                pageSize = cached.pageSize,
                total = cached.total,
                totalPages = cached.totalPages,
                listFetching = true,
                listLoadingMore = false,
            )
        }
        // With no cache, the group's instanceCount serves as the total until the first page
        // arrives.
        val group = s.groups.firstOrNull { it.id == groupId }
        return s.copy(
            activeGroupId = groupId,
            products = emptyList(),
            hasMore = false,
            page = 1,
            total = group?.instanceCount,
            totalPages = null,
            listFetching = true,
            listLoadingMore = false,
        )
    }

    internal fun stashCurrentGroupCache() {
        val gid = _state.value.activeGroupId ?: return
        val s = _state.value
        // An empty list that is still fetching is the placeholder from cachedStateForGroup.
        // Stashing it would overwrite a real cached list.
        if (s.products.isEmpty() && s.listFetching) return
        productListCache[gid] = CloudGroupListCache(
            products = s.products,
            page = s.page,
            pageSize = s.pageSize,
            hasMore = s.hasMore,
            total = s.total,
            totalPages = s.totalPages,
        )
    }

    internal fun restoreGroupCache(groupId: Int): CloudGroupListCache? = productListCache[groupId]

    /**
     * An item matching an existing id by id is merged with its earlier detail. Otherwise the
     * incoming item is used as is.
     */
    private fun mergeIncomingProductList(incoming: List<CloudMemberProduct>): List<CloudMemberProduct> {
        val byId = _state.value.products.mapNotNull { p -> p.id?.let { it to p } }.toMap()
        return incoming.map { fresh ->
            val id = fresh.id ?: return@map fresh
            val prev = byId[id] ?: return@map fresh
            mergeProductDetail(prev, fresh).preserveIfUnchanged(prev)
        }
    }

    /**
     * Equal items keep the previous instance, so unchanged rows stay referentially the same. Items
     * without an id are always taken fresh.
     */
    private fun preserveProductReferences(
        current: List<CloudMemberProduct>,
        next: List<CloudMemberProduct>,
    ): List<CloudMemberProduct> {
        val byId = current.mapNotNull { p -> p.id?.let { it to p } }.toMap()
        return next.map { fresh ->
            val id = fresh.id ?: return@map fresh
            val prev = byId[id] ?: return@map fresh
            if (fresh == prev) prev else fresh
        }
    }

    /** Publishes [next] only when it differs from the current state. */
    internal fun setStateIfChanged(next: CloudUiState) {
        if (_state.value != next) {
            _state.value = next
        }
    }

    private fun normalizeCloudProductPagination(
        data: CloudMemberProductsData,
        requestedPage: Int,
        listCount: Int,
    ): CloudProductPagination {
        val pag = data.pagination
        // The page and pageSize are clamped to at least 1, which keeps page * pageSize meaningful
        // below.
        val page = (pag?.page ?: pag?.currentPage ?: requestedPage).coerceAtLeast(1)
        val pageSize = (pag?.pageSize ?: pag?.perPage ?: this.pageSize).coerceAtLeast(1)
        // Negative totals are skipped so the next alias can be tried. If every alias is negative
        // or absent, total stays null.
        val total = listOfNotNull(
            pag?.total,
            pag?.totalCount,
            pag?.count,
            data.total,
        ).firstOrNull { it >= 0 }
        val totalPages = listOfNotNull(
            pag?.totalPages,
            pag?.totalPage,
            pag?.lastPage,
            pag?.pages,
        ).firstOrNull { it >= 0 }
        // The first known signal wins: an explicit flag, then the page count, then the total, and
        // last a full page. For example, page 2 with pageSize 20 and total 45 gives 40 < 45, so
        // there is more.
        val hasMore = when {
            pag?.hasMore != null -> pag.hasMore!!
            totalPages != null -> page < totalPages
            total != null -> page * pageSize < total
            else -> listCount >= pageSize
        }
        return CloudProductPagination(
            page = page,
            pageSize = pageSize,
            total = total,
            totalPages = totalPages,
            hasMore = hasMore,
        )
    }

    /**
     * A response is stale if a newer fetch started or the user switched groups since it was
     * requested.
     */
    private fun isCurrentListRequest(seq: Int, groupId: Int): Boolean =
        seq == listFetchSeq && _state.value.activeGroupId == groupId

    private suspend fun enrichProducts(
        items: List<CloudMemberProduct>,
        activeGroupId: Int?,
    ): List<CloudMemberProduct> = coroutineScope {
        // The items are enriched in parallel, and awaitAll keeps input order. If one fails,
        // coroutineScope cancels the rest and rethrows.
        val enriched = items.map { item ->
            async { enrichProductInGroup(item, activeGroupId) }
        }.awaitAll()
        filterByGroup(enriched, activeGroupId)
    }

    internal fun CloudMemberProduct.enrichFromGroup(groupId: Int?): CloudMemberProduct {
        val isTy = isTyCloudGroup(groupId)
        // Only null fields are filled in, so values from the server are never overridden.
        return copy(
            openType = openType ?: if (isTy) "api" else null,
            apiChannel = apiChannel ?: if (isTy) "ty_cloud" else null,
        )
    }

    private fun isTyCloudGroup(groupId: Int?): Boolean {
        if (groupId == null) return false
        return _state.value.groups.any {
            it.id == groupId && it.displayName.contains("天翼")
        }
    }

    private suspend fun loadYdLabels(items: List<CloudMemberProduct>) {
        // Only ids with no cached label map are fetched.
        val ids = items.mapNotNull { it.resolvedProductId }
            .distinct()
            .filter { !_state.value.ydLabelMaps.containsKey(it) }
        if (ids.isEmpty()) return
        val loaded = coroutineScope { fetchYdLabels(ids) }
        // The state is reread after the suspension so that changes made meanwhile are kept.
        _state.value = _state.value.copy(ydLabelMaps = _state.value.ydLabelMaps + loaded)
    }

    private fun filterByGroup(items: List<CloudMemberProduct>, groupId: Int?): List<CloudMemberProduct> {
        if (groupId == null) return items
        // Items with no resolved group are kept rather than dropped.
        return items.filter { item ->
            item.resolvedGroupId == null || item.resolvedGroupId == groupId
        }
    }

}
