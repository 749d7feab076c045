/*
 * Renders one cell of the screen wall grid. It reads the item at index and takes its selection,
 * tile state, tile control and the resolution from the current UI state. It then passes these to
 * ScreenWallTile along with remembered callbacks.
 */
package com.solmelia.app.ui.screenwall

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ScreenWallGridItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<ScreenWallItem>,
    isVisible: Boolean,
    viewModel: ScreenWallViewModel,
    uiState: State<ScreenWallUiState>,
) {
    // Throws if index is outside items, so the index must come from the same list the grid was
    // built with.
    val item = items[index]
    val selected = uiState.value.selectedIds.contains(item.instanceId)
    // An item with no entry in tileStates or tileControls gets a default-constructed state or
    // control.
    val tileState = uiState.value.tileStates[item.instanceId] ?: ScreenWallTileState()
    val tileControl = uiState.value.tileControls[item.instanceId] ?: ScreenWallTileControl()
    val resolution = uiState.value.selectedResolution

    // Keyed on viewModel and item, so the tile gets the same callback instance on each
    // recomposition until either of them changes.
    val onToggleSelect = remember(viewModel, item) {
        ToggleSelectAction(viewModel, item)
    }
    val onOpenRemote = remember(viewModel, item) {
        OpenRemoteAction(viewModel, item)
    }
    val onRemove = remember(item, viewModel) {
        ReleaseAndRemoveAction(item, viewModel)
    }
    // Keyed only on viewModel, because this bound reference does not depend on the item.
    val onTileStateChange = remember(viewModel) {
        viewModel::onTileStateChange
    }

    ScreenWallTile(
        item = item,
        isSelected = selected,
        tileState = tileState,
        tileControl = tileControl,
        resolution = resolution,
        isVisible = isVisible,
        shouldDefer = isVisible,
        onToggleSelect = onToggleSelect,
        onOpenRemote = onOpenRemote,
        onRemove = onRemove,
        onTileStateChange = onTileStateChange,
        modifier = Modifier.padding(all = 0.dp),
    )
}
