/*
 * Zero-argument callback that asks the view model to open the bound item remotely by its instance
 * id.
 */
package com.solmelia.app.ui.screenwall

class OpenRemoteAction(
    private val viewModel: ScreenWallViewModel,
    private val item: ScreenWallItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.openRemote(item.instanceId)
    }
}
