package com.solmelia.app.ui.redeem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solmelia.app.data.remote.dto.MallCustomField
import com.solmelia.app.data.remote.dto.MallManualParam
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

// Applies the result icon's animated scale (both axes) and alpha.
private fun GraphicsLayerScope.resultIconScaleAlpha(scale: Float, alpha: Float) {
    // The same factor on both axes keeps the icon's proportions while it scales.
    scaleX = scale
    scaleY = scale
    this.alpha = alpha
}

@Composable
private fun InfoRow(label: String, value: String) {
    // SpaceBetween pins the label left and the value right. Top alignment keeps the label level
    // with the first line of a wrapped value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = subText, style = MaterialTheme.typography.bodyMedium)
        // weight(1f, fill = false) limits the value to the width the label leaves without
        // stretching it. A long value then wraps, right-aligned, and never pushes the label out of
        // the row.
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = inkText,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}

/** 实例手填参数项。值缺失时显示「—」。只读展示。 */
@Composable
private fun ManualParamRow(param: MallManualParam) {
    InfoRow(param.displayName, param.value ?: "—")
}

/** 补充字段输入项。占位文字依次取 description、placeholder，都缺失时为「请填写」。 */
@Composable
private fun CustomFieldRow(
    field: MallCustomField,
    value: String,
    onChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            field.displayName,
            style = MaterialTheme.typography.bodyMedium,
            color = subText,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        AppTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = field.description ?: field.placeholder ?: "请填写",
            singleLine = true,
        )
    }
}
