/*
 * Renders one row of the add-to-wall device list by index as a selectable row, disabled and hinted
 * when the device is already on the wall.
 */
package com.solmelia.app.ui.screenwall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 设备项内容. */
internal class DeviceItemContent(
    private val items: List<ScreenWallAddDevice>,
    private val state: ScreenWallAddDialogState,
    private val onDevice: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // index comes from the lazy list and must lie within items, or the lookup throws.
        val device = items[index]
        val hint = if (device.existing) "已在屏幕墙中" else null
        // Keyed on onDevice and device, so the click callback is rebuilt only when either changes.
        val onClick = remember(onDevice, device) { DeviceClickAction(onDevice = onDevice, device = device) }
        // Selection is membership of the instance id in state.selectedIds, so several devices can
        // show as selected at once.
        SelectRow(
            title = device.label,
            subtitle = hint,
            selected = state.selectedIds.contains(device.instanceId),
            enabled = !device.existing,
            onClick = onClick,
        )
    }
}
