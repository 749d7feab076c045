package com.solmelia.app.ui.screenwall

internal class GroupItemKey(
    private val key: (ScreenWallAddGroup) -> Any,
    private val items: List<ScreenWallAddGroup>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
