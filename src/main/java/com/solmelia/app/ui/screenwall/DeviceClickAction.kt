/*
 * Binds one device so a no-argument click reports that device's instance id to onDevice.
 */
package com.solmelia.app.ui.screenwall

internal class DeviceClickAction(
    private val onDevice: (Int) -> Unit,
    private val device: ScreenWallAddDevice,
) : () -> Unit {
    override fun invoke() {
        onDevice(device.instanceId)
    }
}
