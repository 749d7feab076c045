/*
 * Wraps the view model's validateCode as a no-argument function object.
 */
package com.solmelia.app.ui.redeem

internal class ValidateCodeRef(private val viewModel: CardKeyRedeemViewModel) : () -> Unit {
    override fun invoke() = viewModel.validateCode()
}
