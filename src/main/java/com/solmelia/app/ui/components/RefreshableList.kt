/*
 * A generic list screen combining pull-to-refresh with paging. The caller owns the items, the
 * refresh and initial-load flags, and hasMore, and gets callbacks to change them. While the list
 * is empty and initially loading, a full-page loader replaces the list. Otherwise a LazyColumn
 * shows an optional header, either an empty message or the items, and a footer. A scroll observer
 * on the shared list state calls onLoadMore as the end of the list comes into view.
 */
package com.solmelia.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged

@OptIn(ExperimentalMaterial3Api::class)
@Composable


fun <T : Any> RefreshableList(

    items: List<T>,

    isRefreshing: Boolean,

    onRefresh: () -> Unit,

    hasMore: Boolean,

    onLoadMore: () -> Unit,

    emptyText: String,

    isInitialLoading: Boolean,

    modifier: Modifier = Modifier,

    contentPadding: PaddingValues = PaddingValues(16.dp),

    itemSpacing: Dp = 12.dp,

    header: @Composable (() -> Unit)? = null,

    key: ((T) -> Any)? = null,

    itemContent: @Composable (T) -> Unit

) {

    val listState = rememberLazyListState()

    val pullState = rememberPullToRefreshState()

    // Only an empty list gets the full-page loader, so items already on screen stay visible while
    // isInitialLoading is true.
    val showInitialLoading = items.isEmpty() && isInitialLoading

    // Restarting on a size or hasMore change refreshes the captured hasMore and re-checks the
    // position, so a page that still leaves the end visible triggers another load.
    LaunchedEffect(listState, items.size, hasMore) {

        snapshotFlow {

            // The total counts every LazyColumn entry, not just items. With a header, 10 items and
            // a footer, the total is 12, so loading starts once index 10 (the last item) is
            // visible.
            val layoutInfo = listState.layoutInfo

            (layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) to layoutInfo.totalItemsCount

        }

            .distinctUntilChanged()

            .collect { (lastVisibleIndex, total) ->

                // Request the next page once the last visible item is within two of the end
                if (hasMore && total > 0 && lastVisibleIndex >= total - 2) {

                    // This can fire again whenever the index/total pair changes while still near
                    // the end, or after a restart, so repeated calls are possible.
                    onLoadMore()

                }

            }

    }

    PullToRefreshBox(

        isRefreshing = isRefreshing,

        onRefresh = onRefresh,

        modifier = modifier.fillMaxSize(),

        state = pullState,

        indicator = {

            if (isRefreshing && !showInitialLoading) {

                // Hidden during the initial full-page load so that two spinners never show at
                // once.
                AppPullRefreshIndicator(

                    isRefreshing = isRefreshing,

                    pullFraction = pullState.distanceFraction,

                    modifier = Modifier.align(Alignment.TopCenter)

                )

            }

        }

    ) {

        Box(

            modifier = Modifier.fillMaxSize(),

            contentAlignment = Alignment.TopStart

        ) {

            if (!showInitialLoading) {

                LazyColumn(

                    state = listState,

                    modifier = Modifier.fillMaxSize(),

                    contentPadding = contentPadding,

                    verticalArrangement = Arrangement.spacedBy(itemSpacing)

                ) {

                    if (header != null) {

                        item { header() }

                    }

                    // The empty message stays inside the scrollable list, so the pull gesture
                    // still reaches the refresh box.
                    if (items.isEmpty()) {

                        item {

                            EmptyState(text = emptyText)

                        }

                    }

                    // The caller's key is applied to each item by index. When key is null,
                    // position serves as the identity.
                    items(

                        count = items.size,

                        key = key?.let { keySelector ->

                            { index -> keySelector(items[index]) }

                        }

                    ) { index ->

                        itemContent(items[index])

                    }

                    if (items.isNotEmpty()) {

                        // The footer follows only non-empty lists. An empty list shows EmptyState
                        // instead.
                        item { LoadingFooter(hasMore = hasMore, isEmpty = false) }

                    }

                }

            }

            // This is the only branch that draws when the list composable is skipped.
            if (showInitialLoading) {

                AppPageLoading(Modifier.fillMaxSize())

            }

        }

    }

}
