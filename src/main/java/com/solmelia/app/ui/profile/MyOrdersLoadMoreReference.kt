/*
 * Exposes the view model's loadMore call as a no-argument function for callbacks.
 */
package com.solmelia.app.ui.profile

class MyOrdersLoadMoreReference(private val viewModel: MyOrdersViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
