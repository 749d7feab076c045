/*
 * Callback that toggles selection of the bound item's instance id in the view model.
 */
package com.solmelia.app.ui.screenwall

class ToggleSelectAction(
    private val viewModel: ScreenWallViewModel,
    private val item: ScreenWallItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSelect(item.instanceId)
    }
}
