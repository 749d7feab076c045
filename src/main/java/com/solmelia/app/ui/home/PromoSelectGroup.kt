/*
 * Adapts PromoActivityViewModel.selectGroup into a private (Int) -> Unit callback.
 */
package com.solmelia.app.ui.home

private fun promoSelectGroup(viewModel: PromoActivityViewModel): (Int) -> Unit = viewModel::selectGroup
