/*
 * Implements the result a resume-pause lifecycle effect returns; its empty callback means pausing
 * or leaving composition triggers no cleanup.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class InviteCenterPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose
    }
}
