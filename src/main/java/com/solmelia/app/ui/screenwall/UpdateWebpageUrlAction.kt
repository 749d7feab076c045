/*
 * Forwards each edited webpage URL string to the view model as a one-argument callback.
 */
package com.solmelia.app.ui.screenwall

internal class UpdateWebpageUrlAction(
    private val viewModel: ScreenWallViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.updateWebpageUrl(url)
    }
}
