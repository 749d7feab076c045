/*
 * Fits selectPayMethod into the (String) -> Unit type, and the method string passes through
 * unchecked.
 */
package com.solmelia.app.ui.mall

/**
 * 选择支付方式：转交 [MallOrderViewModel.selectPayMethod]。
 */
class SelectPayMethodAction(
    private val viewModel: MallOrderViewModel,
) : (String) -> Unit {
    override fun invoke(method: String) {
        viewModel.selectPayMethod(method)
    }
}
