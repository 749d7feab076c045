/*
 * Wraps the view model's backToStep1 as a no-argument function object.
 */
package com.solmelia.app.ui.redeem

internal class BackToStep1Ref(private val viewModel: CardKeyRedeemViewModel) : () -> Unit {
    override fun invoke() = viewModel.backToStep1()
}
