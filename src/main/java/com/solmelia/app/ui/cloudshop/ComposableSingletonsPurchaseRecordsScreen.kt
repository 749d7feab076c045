package com.solmelia.app.ui.cloudshop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solmelia.app.ui.theme.brandBlue

// Label of the copy button in the purchase records screen
internal val copyButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "\u590d\u5236", color = brandBlue)
}
