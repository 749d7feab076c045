package com.solmelia.app.ui.profile

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the last visible item reaches the end of the list.
internal class ContactUsLoadMoreCollector(
    private val viewModel: ContactUsViewModel,
    private val state: State<ContactUsUiState>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        val s = state.value
        // This skips while a page is loading or none remain. total > 0 keeps an empty list from
        // firing. With 20 items, lastVisible 19 triggers it.
        if (s.hasMore && !s.listLoading && total > 0 && lastVisible >= total - 1) {
            viewModel.loadMore()
        }
    }
}
