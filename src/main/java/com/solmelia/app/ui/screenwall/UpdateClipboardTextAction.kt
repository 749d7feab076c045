/*
 * Forwards each edited clipboard text to the view model as a one-argument callback.
 */
package com.solmelia.app.ui.screenwall

internal class UpdateClipboardTextAction(
    private val viewModel: ScreenWallViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateClipboardText(text)
    }
}
