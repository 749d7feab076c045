/*
 * Refreshes the group list for CloudViewModel and keeps the active group and its product list in
 * step through _state. Each call carries a seq that must match groupFetchSeq: results and errors
 * from an outdated seq are dropped, and only the current seq clears groupsLoading. After the fetch
 * it picks the active group and swaps per-group caches when that group changes. It then either
 * just ends initialLoading or hands off to loadProducts.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.ui.navigation.MainTabCoordinator
import java.util.concurrent.CancellationException

/**
 * 拉取分组列表，并同步激活分组与商品列表。
 *
 * @param silent true = 不展示全屏 loading
 * @param seq 本次请求序号；与 groupFetchSeq 不一致时说明已有更新的请求，丢弃本次结果
 * @param refreshProductsIfUnchanged 当 [silent] 且激活分组、分组列表均未变化时，是否仍重拉商品列表
 * @param notifyErrors 静默刷新失败时是否 [handleError] 提示用户
 */
internal suspend fun CloudViewModel.loadGroups(
    silent: Boolean,
    seq: Int,
    refreshProductsIfUnchanged: Boolean = false,
    notifyErrors: Boolean = false,
) {
    // When logged out, groups and products are cleared and no request is made.
    if (!repo.isLoggedIn) {
        clearCloudGroupsAndProducts()
        return
    }

    if (!silent) {
        _state.value = _state.value.copy(initialLoading = true, groupsLoading = true)
    }

    try {
        val prevGroups = _state.value.groups
        val oldActive = _state.value.activeGroupId
        val fresh = repo.getGroups()
        if (seq != groupFetchSeq) return
        // This is consumed only after the staleness check, so an outdated call never takes the
        // pending target.
        val pendingTarget = MainTabCoordinator.consumePendingCloudGroupTarget()
        val groupsChanged = cloudGroupsChanged(prevGroups, fresh)
        val newActive = resolveCloudActiveGroupId(fresh, oldActive, pendingTarget)
        val sameActiveGroup = newActive == oldActive
        if (newActive == null) {
            clearCloudGroupsAndProducts(fresh)
        } else {
            // On a switch, the outgoing group's list is stashed and the incoming one restored;
            // restored stays null when the group is the same.
            if (!sameActiveGroup) stashCurrentGroupCache()
            val restored = if (!sameActiveGroup) restoreGroupCache(newActive) else null
            // If neither changed, state is left as is; a switch without a cache resets the list to
            // empty at page 1 with listFetching set.
            if (groupsChanged || !sameActiveGroup) {
                _state.value = _state.value.copy(
                    groups = fresh,
                    activeGroupId = newActive,
                    products = if (!sameActiveGroup) restored?.products ?: emptyList() else _state.value.products,
                    initialLoading = if (silent) _state.value.initialLoading else true,
                    hasMore = if (!sameActiveGroup) restored?.hasMore ?: false else _state.value.hasMore,
                    page = if (!sameActiveGroup) restored?.page ?: 1 else _state.value.page,
                    pageSize = if (!sameActiveGroup) restored?.pageSize ?: _state.value.pageSize else _state.value.pageSize,
                    total = if (!sameActiveGroup) restored?.total else _state.value.total,
                    totalPages = if (!sameActiveGroup) restored?.totalPages else _state.value.totalPages,
                    listFetching = !sameActiveGroup && restored == null,
                    loadingMore = if (!sameActiveGroup) false else _state.value.loadingMore,
                )
            }
            // A non-silent call is never treated as silent; a silent one stays silent only if
            // neither the active group nor the list changed.
            val resolvedSilent = if (!silent) false else sameActiveGroup && !groupsChanged
            if (resolvedSilent && !refreshProductsIfUnchanged) {
                setStateIfChanged(_state.value.copy(initialLoading = false))
            } else {
                val loadedPages = _state.value.paginationLoadedPages
                // A quiet refresh of an unchanged group reloads as many pages as are already
                // loaded, e.g. 3 loaded pages means 3; otherwise this is null.
                val silentListPageCount =
                    if (resolvedSilent && refreshProductsIfUnchanged && loadedPages > 0) {
                        loadedPages
                    } else {
                        null
                    }
                // This parses as (silent && sameActiveGroup) || restored != null, so a restored
                // cache is reloaded quietly.
                val loadListSilently = silent && sameActiveGroup || restored != null
                loadProducts(silentListPageCount == null, silentListPageCount, loadListSilently)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so it is never reported and never clears state.
        throw e
    } catch (e: Exception) {
        if (seq != groupFetchSeq) return
        if (!silent || notifyErrors) {
            handleError(e)
        }
        if (!silent) {
            clearCloudGroupsAndProducts()
        } else if (refreshProductsIfUnchanged) {
            val loadedPages = _state.value.paginationLoadedPages
            var silentListPageCount = if (loadedPages > 0) loadedPages else null
            loadProducts(true, silentListPageCount, !_state.value.initialLoading)
        } else {
            setStateIfChanged(_state.value.copy(initialLoading = false))
        }
    } finally {
        if (seq == groupFetchSeq) {
            setStateIfChanged(_state.value.copy(groupsLoading = false))
        }
    }
}
