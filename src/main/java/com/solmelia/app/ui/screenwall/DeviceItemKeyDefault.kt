package com.solmelia.app.ui.screenwall

/** 设备项默认内容类型, 恒为 null. */
internal object DeviceItemKeyDefault : (ScreenWallAddDevice) -> Any? {
    /**
     * Returning null gives every device row the same content type.
     */
    override fun invoke(p0: ScreenWallAddDevice): Any? {
        return null
    }
}
