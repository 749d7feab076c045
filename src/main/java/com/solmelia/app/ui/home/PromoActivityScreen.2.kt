package com.solmelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.solmelia.app.data.remote.dto.PromoItem
import com.solmelia.app.ui.theme.ctaOrange
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.surfaceWhite

// Clickable card: a one-line title and a two-line description whose emphasized tail is drawn in orange.
@Composable
private fun NavCard(title: String, descPrefix: String, descEm: String, modifier: Modifier, onClick: () -> Unit) {
    // Shadow is drawn unclipped and comes before clip, so it spreads outside the rounded shape.
    // Clipping before background and clickable keeps the fill and ripple inside the 18dp corners.
    // Padding comes last, so the padded area is also clickable.
    Column(
        modifier = modifier
            .shadow(elevation = 8.dp, shape = RoundedCornerShape(18.dp), clip = false)
            .clip(RoundedCornerShape(18.dp))
            .background(surfaceWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            color = inkText,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val annotated = buildAnnotatedString {
            append(descPrefix)
            withStyle(style = SpanStyle(color = ctaOrange, fontWeight = FontWeight.SemiBold)) {
                append(descEm)
            }
        }
        // The dimmed base color applies only to the prefix, because the span's ctaOrange overrides
        // it. As the tail comes last, a long prefix can push it past two lines into the ellipsis.
        Text(
            annotated,
            style = MaterialTheme.typography.bodySmall,
            color = inkText.copy(alpha = 0.55f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

@Composable
private fun ProductSection(state: PromoActivityUiState, onSelectGroup: (Int) -> Unit, onBuy: (PromoItem) -> Unit) {
    SectionShell {
    }
}
