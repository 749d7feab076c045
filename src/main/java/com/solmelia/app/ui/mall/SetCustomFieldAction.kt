/*
 * Fits setCustomField into the (String, String) -> Unit type, and key and value are forwarded in
 * that order, unchanged.
 */
package com.solmelia.app.ui.mall

/**
 * 设置自定义字段 (key, value)：转交 [MallOrderViewModel.setCustomField]。
 */
class SetCustomFieldAction(
    private val viewModel: MallOrderViewModel,
) : (String, String) -> Unit {
    override fun invoke(key: String, value: String) {
        viewModel.setCustomField(key, value)
    }
}
