package com.solmelia.app.ui.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index
class ItemSpanAt(private val span: (LazyGridItemSpanScope, Any?) -> Any?, private val items: List<*>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The span lambda must return a GridItemSpan, or this cast throws ClassCastException.
        return span(scope, items[index]) as GridItemSpan
    }

}
