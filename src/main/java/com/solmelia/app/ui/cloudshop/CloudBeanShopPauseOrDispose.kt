/*
 * Supplies the pause-or-dispose result for a resume/pause lifecycle effect, using an empty cleanup
 * block.
 */
package com.solmelia.app.ui.cloudshop

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

fun LifecycleResumePauseEffectScope.CloudBeanShopPauseOrDispose(): LifecyclePauseOrDisposeEffectResult {
    // 暂停或离开页面时无需处理
    return onPauseOrDispose { }
}
