/*
 * Exposes the view model's clipboard confirmation as a no-argument callback, forwarding each call
 * unchanged.
 */
package com.solmelia.app.ui.screenwall

/** 剪贴板对话框动作. */
internal class ConfirmClipboardAction(
    private val viewModel: ScreenWallViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmClipboard()
    }
}
