/*
 * Wraps the view model's dismissSuccess call as a no-argument function value.
 */
package com.solmelia.app.ui.profile

class MyOrdersDismissSuccessReference(private val viewModel: MyOrdersViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSuccess()
    }
}
