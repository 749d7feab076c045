/*
 * Exposes the view model's webpage confirmation as a no-argument callback object.
 */
package com.solmelia.app.ui.screenwall

/** 网页对话框动作. */
internal class ConfirmWebpageAction(
    private val viewModel: ScreenWallViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmWebpage()
    }
}
