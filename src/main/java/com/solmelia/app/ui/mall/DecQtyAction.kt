/*
 * Fits decQty into the () -> Unit type, so it can be passed as a function value.
 */
package com.solmelia.app.ui.mall

/**
 * 减少份数：转交 [MallOrderViewModel.decQty]。
 */
class DecQtyAction(
    private val viewModel: MallOrderViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.decQty()
    }
}
