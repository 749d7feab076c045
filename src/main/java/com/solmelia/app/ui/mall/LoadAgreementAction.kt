/*
 * Fits loadAgreement into the () -> Unit type, and each invoke calls it once.
 */
package com.solmelia.app.ui.mall

/**
 * 加载协议：转交 [MallOrderViewModel.loadAgreement]。
 */
class LoadAgreementAction(
    private val viewModel: MallOrderViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadAgreement()
    }
}
