/*
 * Fits selectImage into the (Int) -> Unit type.
 */
package com.solmelia.app.ui.mall

/**
 * 按下标选中图片：转交 [MallOrderViewModel.selectImage]。
 */
class SelectImageAction(
    private val viewModel: MallOrderViewModel,
) : (Int) -> Unit {
    /**
     * Passes the index through unchanged, with no range check here.
     */
    override fun invoke(index: Int) {
        viewModel.selectImage(index)
    }
}
