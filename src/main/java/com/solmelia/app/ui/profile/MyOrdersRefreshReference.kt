/*
 * Exposes the view model's refresh call as a no-argument function value.
 */
package com.solmelia.app.ui.profile

class MyOrdersRefreshReference(private val viewModel: MyOrdersViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
