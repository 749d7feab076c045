/*
 * Turns a per-item grid span function into an index-based span lookup. The item function runs as
 * an extension on whatever span scope the grid supplies.
 */
package com.solmelia.app.ui.screenwall

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLookup(
    private val span: LazyGridItemSpanScope.(ScreenWallItem) -> GridItemSpan,
    private val items: List<ScreenWallItem>,
) : (
    LazyGridItemSpanScope,
    Int,
) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = scope.span(items[index])
}
