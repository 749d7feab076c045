/*
 * Adapts HomeViewModel.selectCategory to an (Int?) -> Unit callback, and a null id passes through.
 */
package com.solmelia.app.ui.home

internal class HomeViewModelCategorySelect(
    private val receiver: HomeViewModel,
) : (Int?) -> Unit {
    override fun invoke(categoryId: Int?) {
        receiver.selectCategory(categoryId)
    }
}
