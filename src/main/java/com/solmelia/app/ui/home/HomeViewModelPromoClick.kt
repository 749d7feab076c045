/*
 * Exposes HomeViewModel.onPromoActivityClick as a no-argument callback.
 */
package com.solmelia.app.ui.home

internal class HomeViewModelPromoClick(
    private val receiver: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onPromoActivityClick()
    }
}
