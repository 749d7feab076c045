/*
 * Animates a scroll state to the recharge-section offset held in a MutableState, clamping negative
 * values to zero first.
 */
package com.solmelia.app.ui.home

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

suspend fun scrollToRechargeSection(
    scrollState: ScrollState,
    rechargeSectionScrollY: MutableState<Int>
) {
    val anchor = rechargeSectionScrollY.value.coerceAtLeast(0)
    scrollState.animateScrollTo(anchor)
}
