package com.solmelia.app.ui.redeem

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmelia.app.data.remote.dto.MallZone
import com.solmelia.app.data.remote.dto.RedeemValidateData
import com.solmelia.app.ui.theme.InkText
import com.solmelia.app.ui.theme.MutedText
import com.solmelia.app.ui.theme.SubText

// Step-two section bodies: product and package rows, manual parameters, custom fields,
// regions, images and notices.

@Composable
private fun ProductInfoSection(data: RedeemValidateData) {
    Text("商品信息", color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))

    data.product?.name?.let { InfoRow("商品", it) }
    // The package row still renders when both label and name are null, showing "—", while the
    // product row is skipped entirely when the name is missing.
    data.packageInfo?.let { InfoRow("套餐", it.label ?: it.name ?: "—") }
}

@Composable
private fun ManualParamsSection(data: RedeemValidateData) {
    Text("开通参数", color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))

    data.manualParams.forEach { param ->
        ManualParamRow(param)
    }
}

@Composable
private fun CustomFieldsSection(
    data: RedeemValidateData,
    state: CardKeyRedeemUiState,
    onCustomFieldChange: (String, String) -> Unit,
) {
    Text("订购信息", color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))
    data.customFields.forEach { field ->
        val value = state.customFieldValues[field.fieldId].orEmpty()
        CustomFieldRow(
            field,
            value,
            { newValue -> onCustomFieldChange(field.fieldId, newValue) },
        )
        // The spacer follows every field, including the last.
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun RegionRowSection(
    state: CardKeyRedeemUiState,
    zones: List<MallZone>,
    onSelectZone: (Int) -> Unit,
) {
    Text(state.regionRowLabel, color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    // Selection is by position, so the zone order here must match the indices passed to
    // onSelectZone.
    SelectionGrid(
        zones.map { it.displayName },
        state.selectedZoneIndex,
        onSelectZone,
    )
}

@Composable
private fun ImageRowSection(
    state: CardKeyRedeemUiState,
    onSelectImage: (Int) -> Unit,
) {
    Text(state.imageRowLabel, color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    when {
        // An empty image list shows a note instead of an empty grid; the wording depends on
        // isTyCloud.
        state.regionImages.isEmpty() -> Text(
            text = if (state.isTyCloud) "该资源池暂无可选镜像" else "该可用区暂无可选操作系统",
            color = MutedText,
            style = MaterialTheme.typography.bodyMedium,
        )

        else -> SelectionGrid(
            state.regionImages.map { it.displayName },
            state.selectedImageIndex,
            onSelectImage,
        )
    }
}

@Composable
private fun EmptyConfigNote(state: CardKeyRedeemUiState) {
    Text(
        text = if (state.isTyCloud) "暂无资源池配置" else "暂无可用区配置",
        color = MutedText,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ProductNoticeSection(text: String) {
    Text("商品须知", color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    Text(text, color = SubText, style = MaterialTheme.typography.bodyMedium)
}
