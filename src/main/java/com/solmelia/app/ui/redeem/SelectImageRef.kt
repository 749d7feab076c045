/*
 * Wraps selectImage as a function object that forwards the image index.
 */
package com.solmelia.app.ui.redeem

internal class SelectImageRef(private val viewModel: CardKeyRedeemViewModel) : (Int) -> Unit {
    override fun invoke(imgIdx: Int) = viewModel.selectImage(imgIdx)
}
