/*
 * Holds two fixed composable lambdas for the free-trial screen, created once as object properties.
 * The empty-machine lambda has a ColumnScope receiver, so it can only be invoked from within a
 * ColumnScope, and it fills the width with 12dp of vertical padding.
 */
package com.solmelia.app.ui.freetrial

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solmelia.app.ui.components.AppInlineLoading
import com.solmelia.app.ui.components.EmptyState

object ComposableSingletonsFreeTrialScreenKt {
    // Shown inside the machine section card when no machine is available.
    val noMachinesContent:
        @Composable ColumnScope.()
        -> Unit =
        {
            EmptyState(
                text = "暂无可试用云电脑，请稍后再试",
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 12.dp),
            )
        }
    /**
     * Unlike noMachinesContent, it has no receiver scope, so callers can place it in any layout.
     */
    val connectingContent:
        @Composable ()
        -> Unit =
        {
            AppInlineLoading(
                text = "连接中...",
                modifier =
                    Modifier
                        .padding(horizontal = 32.dp, vertical = 24.dp),
            )
        }
}
