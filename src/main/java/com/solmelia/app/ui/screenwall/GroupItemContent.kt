/*
 * Renders one row of the add-to-wall group list by index as a single-choice row, marked selected
 * when its id equals state.selectedGroupId.
 */
package com.solmelia.app.ui.screenwall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 分组项内容. */
internal class GroupItemContent(
    private val items: List<ScreenWallAddGroup>,
    private val state: ScreenWallAddDialogState,
    private val onGroup: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Remembered per onGroup and item, so a new click callback is built only when either
        // changes.
        val onClick = remember(onGroup, item) { GroupClickAction(onGroup = onGroup, group = item) }
        // Selection compares ids, so at most one group shows as selected unless two groups share
        // an id.
        SelectRow(
            title = item.name,
            selected = state.selectedGroupId == item.id,
            singleChoice = true,
            onClick = onClick,
        )
    }
}
