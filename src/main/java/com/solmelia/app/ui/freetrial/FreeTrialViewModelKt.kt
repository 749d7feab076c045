/*
 * Holds the trial session path and a machine key check.
 */
package com.solmelia.app.ui.freetrial

import com.solmelia.app.data.remote.dto.FreeTrialMachine

internal const val FreeTrialSessionPath = "free-trial/desk/session"

/**
 * A blank machineId still passes when id is non-null.
 */
internal val FreeTrialMachine.hasTrialKey: Boolean
   get() = !machineId.isNullOrBlank() || id != null
