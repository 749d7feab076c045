package com.solmelia.app.ui.screenwall

internal class DeviceItemKey(
    private val key: (ScreenWallAddDevice) -> Any,
    private val items: List<ScreenWallAddDevice>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or the lookup throws.
     */
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
