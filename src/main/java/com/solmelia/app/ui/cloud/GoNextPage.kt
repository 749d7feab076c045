package com.solmelia.app.ui.cloud

/**
 * Callback that forwards to the view model and keeps no paging state of its own.
 */
private class GoNextPage(private val viewModel: CloudViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goNextPage()
    }
}
