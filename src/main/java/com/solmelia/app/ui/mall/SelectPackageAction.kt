/*
 * Fits selectPackage into the (Int) -> Unit type.
 */
package com.solmelia.app.ui.mall

/**
 * 按下标选中套餐：转交 [MallOrderViewModel.selectPackage]。
 */
class SelectPackageAction(
    private val viewModel: MallOrderViewModel,
) : (Int) -> Unit {
    /**
     * Passes the index through unchanged, with no range check here.
     */
    override fun invoke(index: Int) {
        viewModel.selectPackage(index)
    }
}
