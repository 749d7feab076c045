/*
 * Wraps the view model's backToStep2 as a no-argument function object.
 */
package com.solmelia.app.ui.redeem

internal class BackToStep2Ref(private val viewModel: CardKeyRedeemViewModel) : () -> Unit {
    override fun invoke() = viewModel.backToStep2()
}
