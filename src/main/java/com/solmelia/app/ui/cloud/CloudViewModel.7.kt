package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {

    private val pageSize = 20
    private var page = 0
    private var loading = false

    private var listFetchSeq = 0

    private var selfRemoteCooldownTickerJob: Job? = null

    val repo = ServiceLocator.cloudRepository
    private val _state = MutableStateFlow(CloudUiState())

    // Loads a page of products for the active group; stale responses are dropped via listFetchSeq.
    private fun loadProducts(reset: Boolean, targetPage: Int? = null, silent: Boolean = false) {
        val gid = _state.value.activeGroupId ?: return
        if (!repo.isLoggedIn) {
            setStateIfChanged(
                _state.value.copy(
                    products = emptyList(),
                    refreshing = false,
                    loadingMore = false,
                    hasMore = false,
                    page = 1,
                    total = null,
                    totalPages = null,
                    loadingProductsMask = false,
                    paginationPageTransitionPending = false,
                    amountsPlainCost = null,
                    tianyuSelfRemoteAmounts = emptyMap(),
                    tianyuSelfRemoteProductIds = emptySet(),
                    tianyuSelfRemoteMessage = null,
                    selfRemoteCooldowns = emptyMap(),
                )
            )
            // Cooldowns were just emptied, so the ticker has nothing left to count down.
            selfRemoteCooldownTickerJob?.cancel()
            return
        }
        // Each call takes a new sequence number, so a later call supersedes this one. The number
        // is rechecked after every suspending step so a superseded response never writes state.
        val mySeq = ++listFetchSeq
        // lp is the last loaded page. It falls back to the page counter, floored at 1: with
        // paginationLoadedPages 0 and page 0, lp is 1 and a plain "next" call loads page 2.
        val lp =
            _state.value.paginationLoadedPages.takeIf { it > 0 } ?: page.coerceAtLeast(1)

        // An explicit targetPage takes priority over reset.
        val pageToLoad: Int =
            if (targetPage != null) {
                targetPage.coerceAtLeast(1)
            } else if (reset) {
                1
            } else {
                lp + 1
            }

        val initialLoading = _state.value.initialLoading

        // When the current list is kept on screen during the request, a failure does not wipe it.
        val keepVisibleDuringRequest = silent || _state.value.products.isNotEmpty()

        val effectiveReset = reset

        val pageTransitionPending =
            keepVisibleDuringRequest && pageToLoad != lp
        val showPaginationUi =
            keepVisibleDuringRequest && pageToLoad == lp && !silent
        // A silent reload of the already loaded page after the initial load shows no loading
        // flags, and finally does not clear them either.
        val omitBackgroundLoadingFlags = silent && !initialLoading && (pageToLoad == lp)
        val applyVisibleUpdate = !omitBackgroundLoadingFlags
        loading = true

        if (applyVisibleUpdate) {
            if (effectiveReset) {
                setStateIfChanged(
                    _state.value.copy(
                        refreshing = keepVisibleDuringRequest && !silent,
                        page = if (keepVisibleDuringRequest) _state.value.page else 1,
                        total = if (keepVisibleDuringRequest) _state.value.total else null,
                        totalPages = if (keepVisibleDuringRequest) _state.value.totalPages else null,
                        loadingProductsMask = true,
                        paginationPageTransitionPending = false,
                    )
                )
            } else {
                setStateIfChanged(
                    _state.value.copy(
                        refreshing = showPaginationUi,
                        loadingProductsMask = true,
                        paginationPageTransitionPending = pageTransitionPending,
                        loadMoreFooterSyncing = false,
                    )
                )
            }
        }

        viewModelScope.launch {
            try {
                val data = repo.getProducts(gid, pageToLoad, pageSize)
                if (!isCurrentListRequest(mySeq, gid)) return@launch
                var items = filterByGroup(data.list ?: emptyList(), gid).map { enrichFromGroup(it, gid) }
                if (!isCurrentListRequest(mySeq, gid)) return@launch
                items = mergeIncomingProductList(items)
                val paginationFromResponse =
                    normalizeCloudProductPagination(data, pageToLoad, items.size)

                if (!isCurrentListRequest(mySeq, gid)) return@launch
                // The unenriched list is shown first, and the enriched list replaces it later.
                applyVisibleProductList(items, paginationFromResponse)
                refreshTySelfStatusesOnce(items)
                loadYdLabels(items)

                val enrichedItems = enrichProducts(items, gid)

                if (!isCurrentListRequest(mySeq, gid)) return@launch
                // If the visible page changed while enrichment ran, the enriched result belongs to
                // another page and is dropped.
                if (_state.value.page != paginationFromResponse.page) return@launch
                val outbound = mergeIncomingProductList(enrichedItems)
                setStateIfChanged(
                    _state.value.copy(
                        products = outbound,
                    )
                )
                stashCurrentGroupCache()
                syncSelfRemoteCooldowns()
                refreshTySelfStatusesOnce(outbound)
            } catch (e: Exception) {
                if (!isCurrentListRequest(mySeq, gid)) return@launch
                handleError(e)
                // The list is cleared only when a reset failed and nothing was being kept visible.
                if (effectiveReset && !keepVisibleDuringRequest) {
                    setStateIfChanged(
                        _state.value.copy(
                            products = emptyList(),
                            page = 1,
                            total = null,
                            totalPages = null,
                            selfRemoteCooldowns = pruneSelfRemoteCooldowns(_state.value.selfRemoteCooldowns),
                        )
                    )
                }
                setStateIfChanged(
                    _state.value.copy(
                        refreshing = false, loadingMore = false,
                        hasMore = if (effectiveReset && !keepVisibleDuringRequest) false else _state.value.hasMore,
                        loadingProductsMask = false,
                        paginationPageTransitionPending = false,
                    )
                )
            } finally {
                // Only the latest request clears the loading state. An older request finishing
                // late leaves it to the newer one.
                if (mySeq == listFetchSeq) {
                    loading = false
                    if (applyVisibleUpdate) {
                        setStateIfChanged(
                            _state.value.copy(
                                loadingProductsMask = false,
                                paginationPageTransitionPending = false,
                            )
                        )
                    }
                }
            }
        }
    }

}
