/*
 * Returns null as the content type for any device, ignoring its argument.
 */
package com.solmelia.app.ui.screenwall

/** 设备项默认内容类型, 恒为 null. */
internal object DeviceItemNullContentType : (ScreenWallAddDevice) -> Any? {
    override fun invoke(device: ScreenWallAddDevice): Any? {
        return null
    }
}
