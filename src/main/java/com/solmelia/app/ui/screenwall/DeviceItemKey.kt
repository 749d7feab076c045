package com.solmelia.app.ui.screenwall

internal class DeviceItemKey(
    private val key: (ScreenWallAddDevice) -> Any,
    private val items: List<ScreenWallAddDevice>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
