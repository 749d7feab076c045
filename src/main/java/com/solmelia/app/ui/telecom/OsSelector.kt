/*
 * Function object that passes a chosen OS index to the view model.
 */
package com.solmelia.app.ui.telecom

internal class OsSelector(private val viewModel: TyManualPurchaseViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.selectOs(index)
}
