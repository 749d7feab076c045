package com.solmelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.solmelia.app.data.remote.dto.RechargeTier
import com.solmelia.app.ui.theme.ctaRed
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.theme.surfaceWhite

@Composable
private fun PriceText(parts: PriceParts) {
    val t = MaterialTheme.typography
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(fontSize = t.headlineSmall.fontSize)) { append("¥") }
            withStyle(SpanStyle(fontSize = t.displayMedium.fontSize)) { append(parts.integer) }
            // A blank decimal part is skipped, so a whole price shows as just "¥" plus the
            // integer.
            if (parts.decimal.isNotBlank()) {
                withStyle(SpanStyle(fontSize = t.titleMedium.fontSize)) { append(parts.decimal) }
            }
            // The "起" suffix sets its own Normal weight, which overrides the Bold applied to the
            // whole text. For example, integer "6" with no decimal and from = true renders "¥6起".
            if (parts.from) {
                withStyle(
                    SpanStyle(
                        fontSize = t.bodyMedium.fontSize,
                        fontWeight = FontWeight.Normal
                    )
                ) { append("起") }
            }
        },
        color = ctaRed,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Clip,
        maxLines = 1
    )
}

@Composable
private fun RechargeBenefitSection(
    tiers: List<RechargeTier>,
    modifier: Modifier = Modifier,
    onRecharge: (RechargeTier) -> Unit
) {
    SectionShell(color = Color(0xFFF3F6FB), modifier = modifier) {
        Text(
            text = "限时充值福利",
            modifier = Modifier.fillMaxWidth(),
            color = inkText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            text = "充值送云豆 福利不缺席",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = subText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        // Clip comes before background so the white fill takes the 24dp rounded corners. The
        // padding after background is inner spacing inside the card, not a margin.
        Column(
            modifier = Modifier
                .padding(top = 16.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(surfaceWhite)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "充值豪礼",
                color = inkText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = "2026年5月22日-2026年6月18日期间，充值指定金额，最高可送88云豆。",
                modifier = Modifier.padding(top = 6.dp),
                color = subText,
                style = MaterialTheme.typography.bodySmall
            )
            Column(
                modifier = Modifier.padding(top = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The lambda is remembered per row and keyed on both onRecharge and tier, so each
                // RechargeTierRow keeps the same onClick across recompositions and is rebuilt only
                // when the callback or that tier changes. An empty list leaves this column with no
                // rows.
                tiers.forEach { tier ->
                    val onRechargeTier = remember(onRecharge, tier) {
                        {
                            onRecharge(tier)
                        }
                    }
                    RechargeTierRow(
                        tier = tier,
                        onClick = onRechargeTier
                    )
                }
            }
        }
    }
}
