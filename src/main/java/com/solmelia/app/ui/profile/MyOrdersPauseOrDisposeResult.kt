/*
 * Supplies the result object that a Compose resume/pause lifecycle effect must return for its
 * pause or dispose step.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class MyOrdersPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
    }
}
