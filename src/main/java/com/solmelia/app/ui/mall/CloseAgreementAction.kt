/*
 * Fits closeAgreement into the () -> Unit type, so it can be passed as a plain function value.
 */
package com.solmelia.app.ui.mall

/**
 * 关闭协议：转交 [MallOrderViewModel.closeAgreement]。
 */
class CloseAgreementAction(
    private val viewModel: MallOrderViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeAgreement()
    }
}
