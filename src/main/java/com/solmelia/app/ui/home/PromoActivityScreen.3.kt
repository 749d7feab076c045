package com.solmelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import com.solmelia.app.ui.theme.ctaRed
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.surfaceWhite

// Tab-style pill with a label, an optional badge in its top-end corner, and a tap handler.
@Composable
private fun GroupTab(label: String, selected: Boolean, badge: String?, onClick: () -> Unit) {
    // The Box sizes to the pill, so the badge overlaps its corner.
    Box {
        // The 999.dp radius fully rounds the ends at any height. The selected state keeps a
        // transparent 1dp border so the pill's size doesn't shift. Clipping before clickable keeps
        // the ripple inside the pill.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(if (selected) Color(0xFFE8EDFF) else surfaceWhite)
                .border(1.dp, if (selected) Color.Transparent else inkText.copy(0.12f), RoundedCornerShape(999.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 24.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.bodyMedium,
                color = if (selected) Color(0xFF2450FF) else inkText,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        }
        if (badge != null) {
            // Only the exact, case-sensitive text "HOT" gets the red fill; any other badge text is
            // blue. An empty string still draws a small padded chip.
            Box(modifier = Modifier.align(Alignment.TopEnd).clip(RoundedCornerShape(3.dp)).background(if (badge == "HOT") ctaRed else Color(0xFF2450FF)).padding(horizontal = 4.dp, vertical = 1.dp)) {
                Text(badge, style = MaterialTheme.typography.labelSmall, color = Color.White, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
