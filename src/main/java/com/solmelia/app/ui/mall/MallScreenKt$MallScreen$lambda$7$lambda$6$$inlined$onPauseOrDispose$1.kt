/*
 * Gives a lifecycle resume-pause effect its pause-or-dispose result, keeping the effect scope
 * while its run step performs no work.
 */
package com.solmelia.app.ui.mall

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class PauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    // Nothing to undo on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }
}
