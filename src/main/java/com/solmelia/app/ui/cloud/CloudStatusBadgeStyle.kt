/*
 * Holds a background color and a matching text color as one immutable value, compared by its
 * contents.
 */
package com.solmelia.app.ui.cloud

import androidx.compose.ui.graphics.Color

data class CloudStatusBadgeStyle(
    val background: Color,
    val textColor: Color
)
