package com.solmelia.app.ui.profile

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Pause/dispose callback of the resume-pause lifecycle effect
class PauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Only checks that the scope is a LifecycleOwner, and no other pause work runs here.
        scope as LifecycleOwner
    }

}
