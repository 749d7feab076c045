package com.solmelia.app.ui.redeem

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.inputFill

private val GridItemShape = RoundedCornerShape(10.dp)

// Selection grid that lays out its options in rows of three; short rows are
// padded with spacers so every tile keeps the same width.
@Composable
private fun SelectionGrid(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Indices are chunked rather than items, so onSelect and the selectedIndex check use the
        // position in the whole list; an out-of-range selectedIndex highlights nothing.
        items.indices.chunked(3).forEach { rowIndices ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowIndices.forEach { index ->
                    GridItem(
                        text = items[index],
                        selected = selectedIndex == index,
                        onClick = { onSelect(index) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // A short row gets spacers in place of missing tiles, so each tile stays a third
                // of the width; seven items make rows of 3, 3 and 1, and the last row gets two
                // spacers.
                repeat(3 - rowIndices.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun GridItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val bgAnim = animateColorAsState(
        targetValue = if (selected) brandBlueLight else inputFill,
        animationSpec = tween(200), label = "grid-bg"
    )
    // Unselected, the border matches the fill and is invisible, but it still takes 1dp, so
    // selecting a tile never changes its size.
    val borderAnim = animateColorAsState(
        targetValue = if (selected) brandBlue else inputFill,
        animationSpec = tween(200), label = "grid-border"
    )
    val textAnim = animateColorAsState(
        targetValue = if (selected) brandBlue else inkText,
        animationSpec = tween(200), label = "grid-text"
    )
    // Clipping comes first so the fill and the click ripple follow the rounded shape; padding
    // comes after clickable, so the whole tile is the touch area.
    Box(
        modifier = modifier
            .clip(GridItemShape)
            .background(bgAnim.value)
            .border(1.dp, borderAnim.value, GridItemShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textAnim.value,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}
