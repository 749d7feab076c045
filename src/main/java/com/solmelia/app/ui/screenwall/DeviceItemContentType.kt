package com.solmelia.app.ui.screenwall

/** 设备项内容类型. */
internal class DeviceItemContentType(
    private val contentType: (ScreenWallAddDevice) -> Any?,
    private val items: List<ScreenWallAddDevice>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
