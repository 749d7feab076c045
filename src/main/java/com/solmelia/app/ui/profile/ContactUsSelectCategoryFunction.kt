/*
 * Passes the chosen category id to the view model as a callback.
 */
package com.solmelia.app.ui.profile

internal class ContactUsSelectCategoryFunction(private val viewModel: ContactUsViewModel) : Function1<Int, Unit> {
    override fun invoke(id: Int) { viewModel.selectCategory(id) }
}
