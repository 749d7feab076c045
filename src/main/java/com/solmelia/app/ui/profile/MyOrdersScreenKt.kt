/*
 * Renders a fixed payment-success notice as muted, centered text inside a column.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.solmelia.app.ui.theme.subText
import androidx.compose.foundation.layout.fillMaxWidth

@Composable
internal fun ColumnScope.paymentSuccessNotice() {
    // fillMaxWidth stretches the Text across the column, which lets TextAlign.Center center it;
    // the ColumnScope receiver means only Column content can call this.
    Text(
        text = "订单已支付成功，系统将尽快完成处理。",
        modifier = Modifier.fillMaxWidth(),
        color = subText,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium
    )
}
