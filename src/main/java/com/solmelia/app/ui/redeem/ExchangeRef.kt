/*
 * Wraps the view model's exchange as a no-argument function object.
 */
package com.solmelia.app.ui.redeem

internal class ExchangeRef(private val viewModel: CardKeyRedeemViewModel) : () -> Unit {
    override fun invoke() = viewModel.exchange()
}
