/*
 * Function object that passes a chosen product index to the view model.
 */
package com.solmelia.app.ui.telecom

internal class ProductSelector(private val viewModel: TyManualPurchaseViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.selectProduct(index)
}
