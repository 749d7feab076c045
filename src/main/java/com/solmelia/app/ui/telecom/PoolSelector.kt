/*
 * Function object that passes a chosen resource pool index to the view model.
 */
package com.solmelia.app.ui.telecom

internal class PoolSelector(private val viewModel: TyManualPurchaseViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.selectPool(index)
}
