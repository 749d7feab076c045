/*
 * Wraps setCustomField as a function object that forwards the key and value pair.
 */
package com.solmelia.app.ui.redeem

internal class SetCustomFieldRef(private val viewModel: CardKeyRedeemViewModel) : (String, String) -> Unit {
    override fun invoke(key: String, value: String) = viewModel.setCustomField(key, value)
}
