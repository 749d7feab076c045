package com.solmelia.app.ui.cloud

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class PauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val viewModel: CloudViewModel
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause and on dispose alike, so auto refresh stops in both cases.
     */
    override fun runPauseOrOnDisposeEffect() {
        viewModel.stopGroupAutoRefresh()
    }
}
