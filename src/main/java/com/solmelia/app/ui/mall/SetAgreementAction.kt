/*
 * Fits setAgreement into the (Boolean) -> Unit type, forwarding the agreed flag exactly as given.
 */
package com.solmelia.app.ui.mall

/**
 * 设置是否同意协议：转交 [MallOrderViewModel.setAgreement]。
 */
class SetAgreementAction(
    private val viewModel: MallOrderViewModel,
) : (Boolean) -> Unit {
    override fun invoke(agreed: Boolean) {
        viewModel.setAgreement(agreed)
    }
}
