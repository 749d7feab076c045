package com.solmelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmelia.app.data.remote.dto.PromoCurrentData
import com.solmelia.app.data.remote.dto.PromoItem
import com.solmelia.app.ui.theme.H5Gutter
import com.solmelia.app.ui.theme.ctaGradient

private val PromoPageBg = Color(0xFFF7F9FF)

@Composable
private fun SectionShell(
    background: Color = PromoPageBg,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = H5Gutter.promoPageInner, vertical = 22.dp),
        content = content
    )
}

@Composable
private fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(ctaGradient())
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}

// Group ids in the order of state.groups first, then any remaining ids in item order.
private fun groupTabs(state: PromoActivityUiState): List<GroupTabModel> {
    val groupIds = state.items.mapNotNull { it.resolvedGroupId }.distinct().toMutableList()
    // No item carries a group id, so no tabs are built and filteredItems returns every item
    // unfiltered.
    if (groupIds.isEmpty()) return emptyList()
    val ordered = mutableListOf<Int>()
    state.groups.forEach { group ->
        group.id?.let { id ->
            if (groupIds.remove(id)) ordered.add(id)
        }
    }
    ordered.addAll(groupIds)
    return ordered.map { id ->
        val g = state.groups.find { it.id == id }
        GroupTabModel(
            key = id,
            label = g?.displayName ?: "分组$id"
        )
    }
}

private fun filteredItems(state: PromoActivityUiState): List<PromoItem> {
    val tabs = groupTabs(state)
    if (tabs.isEmpty()) return state.items
    // An out-of-range selectedGroupIndex falls back to the first tab, the same choice
    // productNavTitle makes.
    val selected = tabs.getOrNull(state.selectedGroupIndex) ?: tabs.first()
    return state.items.filter { it.resolvedGroupId == selected.key }
}

private fun productNavTitle(state: PromoActivityUiState): String {
    val tabs = groupTabs(state)
    val current = tabs.getOrNull(state.selectedGroupIndex)
        ?: tabs.firstOrNull()
        ?: return state.items.firstOrNull()?.product?.name?.trim()?.takeIf { it.isNotBlank() } ?: "活动商品"
    return current.label
}

private fun productNavDescPrefix(state: PromoActivityUiState): String {
    val sub = state.promo?.subtitle?.trim()
    if (!sub.isNullOrBlank()) return "${sub}，"
    return "超值优选上云钜惠，"
}

private fun productNavDescEm(state: PromoActivityUiState): String {
    val marketing = state.items.firstNotNullOfOrNull { item -> item.marketingText?.takeIf { it.isNotBlank() }?.trim() }
    if (!marketing.isNullOrBlank()) return marketing
    // Uses the first item whose price can be split into parts, not simply the first item.
    val item = state.items.firstOrNull { priceParts(state, it) != null } ?: return "点击查看活动价"
    val p = priceParts(state, item) ?: return "点击查看活动价"
    val price = "${p.integer}${p.decimal}"
    return if (p.from) "低至${price}元起" else "活动价${price}元"
}

private fun promoTimeText(promo: PromoCurrentData): String? {
    // Keeps at most the first ten characters of each side. If only one side is present, the other
    // prints empty, as in "活动时间 X ~ ".
    val start = (promo.startTimeText ?: "").take(10)
    val end = (promo.endTimeText ?: "").take(10)
    if (start.isBlank() && end.isBlank()) return null
    return "活动时间 $start ~ $end"
}
