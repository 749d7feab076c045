/*
 * Exposes HomeViewModel.onFreeTrialClick as a no-argument callback.
 */
package com.solmelia.app.ui.home

internal class HomeViewModelFreeTrialClick(
    private val receiver: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onFreeTrialClick()
    }
}
