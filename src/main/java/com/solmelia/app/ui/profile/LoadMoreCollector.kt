package com.solmelia.app.ui.profile

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val viewModel: InviteCenterViewModel,
    private val enabled: Boolean,
    private val stateDelegate: State<InviteCenterUiState>,
) : FlowCollector<Pair<Int, Int>> {
    /**
     * Receives the last visible item index and the total item count.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        val (last, total) = value
        val state = stateDelegate.value
        // Skips when disabled, out of pages or the list is empty. With total 20, index 18 or later
        // calls loadMore.
        if (!enabled || !state.hasMore || total <= 0) return
        // Request the next page once the last visible item is within two of the end
        if (last >= total - 2) {
            viewModel.loadMore()
        }
    }
}
