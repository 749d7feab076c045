/*
 * Fits incQty into the () -> Unit type, so it can be passed as a function value.
 */
package com.solmelia.app.ui.mall

/**
 * 增加份数：转交 [MallOrderViewModel.incQty]。
 */
class IncQtyAction(
    private val viewModel: MallOrderViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.incQty()
    }
}
