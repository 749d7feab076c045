/*
 * Animates a scroll state to a fixed 420-pixel offset, suspending until done.
 */
package com.solmelia.app.ui.home

import androidx.compose.foundation.ScrollState

suspend fun scrollToFixedOffset(scrollState: ScrollState) {
    scrollState.animateScrollTo(420)
}
