/*
 * Immutable snapshot of the add dialog, holding the loaded groups, the devices and a set of
 * selected integer ids.
 */
package com.solmelia.app.ui.screenwall

data class ScreenWallAddDialogState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val groups: List<ScreenWallAddGroup> = emptyList(),
    val selectedGroupId: Int? = null,
    val devices: List<ScreenWallAddDevice> = emptyList(),
    val selectedIds: Set<Int> = emptySet(),
) {
    /**
     * An id with no matching group shows the loading prompt only while groups are still empty.
     */
    val selectedGroupLabel: String
        get() = groups.firstOrNull { it.id == selectedGroupId }?.name
            ?: if (loading && groups.isEmpty()) "加载分组中..." else "请选择分组"
}
