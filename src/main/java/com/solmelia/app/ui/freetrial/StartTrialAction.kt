/*
 * A function object that forwards the chosen machine to the view model's startTrial, wherever a
 * (FreeTrialMachine) -> Unit callback is expected.
 */
package com.solmelia.app.ui.freetrial

import com.solmelia.app.data.remote.dto.FreeTrialMachine

internal class StartTrialAction(
    private val viewModel: FreeTrialViewModel,
) : (FreeTrialMachine) -> Unit {
    override fun invoke(machine: FreeTrialMachine) {
        viewModel.startTrial(machine)
    }
}
