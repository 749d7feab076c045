/*
 * Defines a private reload button, usable only inside a Row, labelled 重新加载.
 */
package com.solmelia.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// 重新加载按钮
@Composable
private fun RowScope.ReloadAction(onReload: () -> Unit) {
    // Tapping calls onReload directly; the button holds no state.
    TextButton(onClick = onReload) { Text("重新加载") }
}
