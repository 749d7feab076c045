/*
 * Pause-or-dispose result for a resume/pause lifecycle effect. The visibility flag is fixed when
 * the object is built.
 */
package com.solmelia.app.ui.screenwall

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val isVisible: Boolean,
    private val viewModel: ScreenWallViewModel,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Acts only if the wall was visible. It captures all pooled previews first, then tells the
        // view model about the pause.
        if (isVisible) {
            ScreenWallPreviewWebViewPool.captureAll()
            viewModel.onPause()
        }
    }
}
