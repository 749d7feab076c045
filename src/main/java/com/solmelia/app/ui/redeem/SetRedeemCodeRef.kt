/*
 * Wraps setRedeemCode as a function object that forwards the entered code.
 */
package com.solmelia.app.ui.redeem

internal class SetRedeemCodeRef(private val viewModel: CardKeyRedeemViewModel) : (String) -> Unit {
    override fun invoke(code: String) = viewModel.setRedeemCode(code)
}
