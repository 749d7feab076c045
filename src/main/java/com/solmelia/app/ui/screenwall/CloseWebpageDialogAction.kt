/*
 * Wraps the view model's webpage-dialog close call as a no-argument callback.
 */
package com.solmelia.app.ui.screenwall

internal class CloseWebpageDialogAction(
    private val viewModel: ScreenWallViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeWebpageDialog()
    }
}
