/*
 * Renders the second redeem step from a CardKeyRedeemUiState and keeps no state of its own. Custom
 * field edits, zone picks, image toggles, back and submit all go out through callbacks, so the
 * caller must update the state for the screen to change on recomposition. Sections stack in a
 * fixed order inside one vertically scrolling column: product, manual parameters, custom fields,
 * region selection or its error, notice, then the button row. The imePadding at the end of the
 * modifier chain lets the column shrink above the soft keyboard.
 */
package com.solmelia.app.ui.redeem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.auth.PrimaryButton
import com.solmelia.app.ui.theme.H5Gutter

// Step two of the redeem flow: the product card, the manual parameter and custom field
// cards, the region selection, the notice and the back and submit buttons.
// Nothing is shown while there is no validation result.
@Composable
private fun Step2Content(
    state: CardKeyRedeemUiState,
    onBack: () -> Unit,
    onExchange: () -> Unit,
    onZoneSelect: (Int) -> Unit,
    onImageSelect: (Int) -> Unit,
    onCustomFieldChange: (String, String) -> Unit
) {
    val validateData = state.validateData ?: return
    // Read once here because both region branches below test whether this list is empty.
    val selectionRegions = validateData.selectionRegions
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = H5Gutter.mallContent)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RedeemSectionCard {
            Text(
                "填写信息",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(12.dp))
            ProductDetailCard(
                productImage = validateData.product?.img,
                productTitle = validateData.product?.title,
                description = validateData.product?.description,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp)
            )
        }
        val manualParams = validateData.manualParams.orEmpty()
        // The comparison with true treats a null isManual like false, so a null or empty list or a
        // missing flag hides the whole card.
        if (validateData.isManual == true && manualParams.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            RedeemSectionCard {
                manualParams.forEachIndexed { index, field ->
                    if (index > 0) Spacer(Modifier.height(12.dp))
                    // The same displayName text serves as the label and, with a prefix, as the
                    // placeholder.
                    val rawName = field.displayName()
                    OutlinedTextField(
                        value = "",
                        onValueChange = {},
                        label = { Text(rawName, style = MaterialTheme.typography.bodySmall) },
                        placeholder = { Text("请输入${rawName}", style = MaterialTheme.typography.bodySmall) },
                        textStyle = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = redeemTextFieldColors()
                    )
                }
            }
        }
        // Shown under the same isManual rule as the manual parameters, but these fields are bound
        // to state and report edits.
        val customFields = validateData.customFields.orEmpty()
        if (validateData.isManual == true && customFields.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            RedeemSectionCard {
                customFields.forEachIndexed { index, field ->
                    if (index > 0) Spacer(Modifier.height(12.dp))
                    // All fields with the same key, including those with no key, read and write
                    // one shared entry in state.customFieldValues.
                    val key = field.key.orEmpty()
                    val rawName = field.displayName()
                    OutlinedTextField(
                        value = state.customFieldValues[key].orEmpty(),
                        onValueChange = { onCustomFieldChange(key, it) },
                        label = { Text(rawName, style = MaterialTheme.typography.bodySmall) },
                        placeholder = { Text("请输入${rawName}", style = MaterialTheme.typography.bodySmall) },
                        textStyle = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = redeemTextFieldColors()
                    )
                }
            }
        }
        // Three outcomes: selection needed with regions shows the dropdown and gallery; selection
        // needed without regions shows only the error text; needsSelection false or null shows
        // neither.
        if (validateData.needsSelection == true && selectionRegions.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            RedeemSectionCard {
                // The dropdown gets the state's selected zone index as its selected id and sends
                // picks back through onZoneSelect.
                RegionDropdown(
                    regions = selectionRegions,
                    selectedRegionId = state.selectedZoneIndex,
                    onSelect = onZoneSelect,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Spacer(Modifier.height(12.dp))
            RedeemSectionCard {
                val zoneImages = state.regionImages
                // The gallery takes a list but always receives exactly one index here. For
                // example, a selectedImageIndex of 2 becomes listOf(2), so at most one image
                // appears selected.
                val selected = listOf(state.selectedImageIndex)
                ZoneImageDragSortGallery(
                    images = zoneImages,
                    selectedImageIndices = selected,
                    onToggleImage = onImageSelect
                )
            }
        } else if (validateData.needsSelection == true && selectionRegions.isEmpty()) {
            Spacer(Modifier.height(12.dp))
            // The submit button is not disabled here. Whether submitting is blocked depends on
            // state.canSubmit.
            RedeemSectionCard {
                Text(
                    "商品尚未配置选区图片，无法提交机制兑换；请联系商家。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
        // Trimming first means a whitespace-only notice such as "  " becomes blank, is mapped to
        // null, and the notice card is skipped.
        val notice = validateData.product?.notice?.trim()?.takeIf { it.isNotBlank() }
        if (notice != null) {
            Spacer(Modifier.height(12.dp))
            RedeemSectionCard {
                Text(
                    "说明：$notice",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // Each button has weight 1f, so they split the row width equally after the 12dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            SecondaryButton(
                text = "上一步",
                onClick = onBack,
                modifier = Modifier.weight(1f),
            )
            // The label switches to the in-progress text only while submitting is true.
            val buttonText = when {
                state.submitting -> "处理中..."
                else -> "确认兑换"
            }
            // isLoading and the label both follow submitting, but enabled comes only from
            // canSubmit, which is computed outside this function.
            PrimaryButton(
                text = buttonText,
                isLoading = state.submitting,
                onClick = onExchange,
                modifier = Modifier.weight(1f),
                enabled = state.canSubmit
            )
        }
        // Extra space at the end so the buttons are not flush with the bottom edge when the column
        // is scrolled all the way down.
        Spacer(Modifier.height(24.dp))
    }
}
