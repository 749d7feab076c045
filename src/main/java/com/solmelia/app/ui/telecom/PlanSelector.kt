/*
 * Function object that passes a chosen plan index to the view model.
 */
package com.solmelia.app.ui.telecom

internal class PlanSelector(private val viewModel: TyManualPurchaseViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.selectPlan(index)
}
