/*
 * Pairs a container size and stroke width for each loading indicator context, from full page down
 * to button.
 */
package com.solmelia.app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 加载组件统一尺寸 */
enum class AppLoadingSize(val container: Dp, val stroke: Dp) {
    Page(48.dp, 2.dp),
    Refresh(36.dp, 1.5.dp),
    Inline(22.dp, 1.5.dp),
    Button(20.dp, 1.dp)
}
