/*
 * Exposes the view model's refresh action as a no-argument callback object.
 */
package com.solmelia.app.ui.profile

internal class ContactUsRefreshFunction(private val viewModel: ContactUsViewModel) : Function0<Unit> {
    override fun invoke() { viewModel.refresh() }
}
