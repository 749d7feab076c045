/*
 * Exposes the view model's switchTab call as a function taking the tab string.
 */
package com.solmelia.app.ui.profile

class MyOrdersSwitchTabReference(private val viewModel: MyOrdersViewModel) : (String) -> Unit {
    override fun invoke(tab: String) {
        viewModel.switchTab(tab)
    }
}
