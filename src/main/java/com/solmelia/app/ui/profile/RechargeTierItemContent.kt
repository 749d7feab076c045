/*
 * Draws one recharge tier as a grid cell, passing TierCell the tier, its selection from the
 * current UI state, and a remembered select handler.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.solmelia.app.data.remote.dto.RechargeTier

// Grid cell content for one recharge tier
class RechargeTierItemContent(private val items: List<RechargeTier>, private val viewModel: RechargeViewModel, private val state: State<RechargeUiState>) {
    @Composable
    operator fun invoke(it: LazyGridItemScope, p1: Int) {
        val item = items[p1]
        val isSelected = isTierSelected(item, state.value)
        // Keyed on viewModel and item, so one SelectTierAction is kept across recompositions until
        // either changes.
        val onSelect = remember(viewModel, item) {
            SelectTierAction(viewModel, item)
        }
        TierCell(
            item,
            isSelected,
            onSelect,
        )
    }

}
