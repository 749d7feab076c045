/*
 * Supplies a confirm label for a dialog row: medium-weight white text in the theme's bodyLarge
 * style.
 */
package com.solmelia.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.ConfirmText() {
    // The theme supplies only the text style; weight and colour are fixed here.
    Text(
        "确定",
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.Medium,
        color = Color.White
    )
}
