/*
 * Callback that releases the item's pooled preview right away, then removes the item from the view
 * model by instance id.
 */
package com.solmelia.app.ui.screenwall

class ReleaseAndRemoveAction(
    private val item: ScreenWallItem,
    private val viewModel: ScreenWallViewModel,
) : () -> Unit {
    override fun invoke() {
        ScreenWallPreviewWebViewPool.releaseNow(item.instanceId)
        viewModel.remove(item.instanceId)
    }
}
