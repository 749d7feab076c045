/*
 * Wraps the view model's clipboard-dialog close call as a no-argument callback.
 */
package com.solmelia.app.ui.screenwall

internal class CloseClipboardDialogAction(
    private val viewModel: ScreenWallViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeClipboardDialog()
    }
}
