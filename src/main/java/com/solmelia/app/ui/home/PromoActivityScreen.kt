package com.solmelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.solmelia.app.data.remote.dto.PromoCurrentData
import com.solmelia.app.ui.theme.accentCoral
import com.solmelia.app.ui.theme.ctaGradient
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.surfaceWhite

// Banner gradient colours.
private val PromoBannerEnd = Color(0xFFF5F0FF)
private val SoftBlue = Color(0xFFDCE8FF)

// ---------------- Top banner ----------------

/**
 * Top banner of the promo screen: back button, tag pill, title (split into a
 * black head and a red tail), subtitle, time line and up to two nav tiles.
 */
@Composable
private fun PromoBanner(
    state: PromoActivityUiState,
    onBack: () -> Unit,
    onProducts: () -> Unit,
    onRecharge: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            // Light blue → lavender gradient background.
            .background(Brush.linearGradient(listOf(SoftBlue, Color(0xFFEFF4FF), PromoBannerEnd)))
    ) {
        // The status-bar inset is applied inside the gradient Box, so the gradient runs under the
        // status bar while the content starts below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 18.dp)
        ) {
            // Back control — translucent white so it reads against the banner.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(surfaceWhite.copy(alpha = 0.86f))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                // "返回" is the icon's content description for accessibility services.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = inkText)
            }

            val promo = state.promo
            // Without promo data only the back button is shown.
            if (promo != null) {
                Spacer(Modifier.height(14.dp))
                // A blank or whitespace-only tag drops the pill rather than drawing an empty one.
                promo.tag?.trim()?.takeIf { it.isNotBlank() }?.let { tag ->
                    // Tag pill
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(brush = ctaGradient())
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(tag, color = Color.White,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold)
                    }
                }
                // A null or blank title skips the Text entirely, so its 14dp top padding is not
                // left as an empty gap.
                promo.title?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { title ->
                    // Hero title — the tail after the last full stop is drawn in red.
                    Text(
                        text = splitTitle(title),
                        style = MaterialTheme.typography.displayLarge,
                        color = inkText,
                        modifier = Modifier.padding(top = 14.dp)
                    )
                }
                promo.subtitle?.trim()?.takeIf { it.isNotBlank() }?.let { noteStr ->
                    // Paragraph
                    Text(noteStr, modifier = Modifier.padding(top = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = inkText.copy(alpha = 0.62f))
                }
                // Only an "exclusive" rechargeWindow produces text. Any other value, including
                // null, hides the line.
                promoTimeText(promo)?.let { timeStr ->
                    // Promo time line, shown only when there is text for it.
                    Text(timeStr, modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = inkText.copy(alpha = 0.50f))
                }

                // Nav tiles: the product tile needs at least one product, the gift
                // tile needs recharge enabled and at least one gift tier. The whole
                // row is hidden when neither is available.
                val hasProducts = state.items.isNotEmpty()
                // Gift tiers alone are not enough; recharge must also be enabled.
                val hasGifts = state.rechargeEnabled && state.giftTiers.isNotEmpty()
                if (hasProducts || hasGifts) {
                    // Each tile takes weight 1f. A single tile fills the row, and two tiles split
                    // it evenly with 12dp between them.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        if (hasProducts) {
                            // Admin-configurable, with a built-in fallback.
                            val cardDesc = promo.cardSubtitle?.trim()?.takeIf { it.isNotBlank() }
                            // The red emphasis is only appended to the built-in description. An
                            // admin-set cardSubtitle is shown plain, with an empty em.
                            NavCard(promo.cardTitle?.trim()?.takeIf { it.isNotBlank() }
                                    ?: productNavTitle(state),
                                cardDesc ?: productNavDescPrefix(state),
                                if (cardDesc == null) productNavDescEm(state) else "",
                                Modifier.weight(1f), onProducts)
                        }
                        if (hasGifts) {
                            val giftDesc = promo.cardSubtitle1?.trim()?.takeIf { it.isNotBlank() }
                            NavCard(promo.cardTitle1?.trim()?.takeIf { it.isNotBlank() } ?: "充值有礼",
                                giftDesc ?: "最高赠送云豆", "",
                                Modifier.weight(1f), onRecharge)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Clickable nav tile: a title and a description whose emphasised tail is
 * drawn bold and red.
 */
@Composable
private fun NavCard(
    title: String, desc: String, em: String,
    modifier: Modifier, onClick: () -> Unit
) {
    // Clip comes before background and clickable so the fill and ripple follow the rounded
    // corners. Padding comes after clickable, so the padded edge is tappable too.
    Column(modifier = modifier.clip(RoundedCornerShape(16.dp)).background(surfaceWhite)
        .clickable(onClick = onClick).padding(12.dp)) {
        Text(title, style = MaterialTheme.typography.displayMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            buildAnnotatedString {
                append(desc)
                // An empty em adds an empty styled span, which leaves the description looking
                // unchanged.
                withStyle(SpanStyle(color = Color(0xFFEF476F),
                    fontWeight = FontWeight.Bold)) { append(em) }
            },
            style = MaterialTheme.typography.bodySmall, color = inkText.copy(alpha = 0.62f)
        )
    }
}

// ---------------- Content, parsing & helpers ----------------

private fun promoTimeText(promo: PromoCurrentData): String? =
    if (promo.rechargeWindow == "exclusive") "您当前可参与·领取期平台活动得云豆" else null

/**
 * Renders the promo title: everything up to the LAST 。 is black and the
 * trailing clause is red.
 */
private fun splitTitle(title: String): AnnotatedString {
    // A title with no 。 stays all black instead of splitting mid-phrase.
    val endMark = '。'
    val idx = title.lastIndexOf(endMark)
    return if (idx >= 0) buildAnnotatedString {
        // The slice ends at idx + 1, so the 。 stays in the black head. For "ab。cd" the head is
        // "ab。" and the tail "cd". Earlier 。 marks also stay black, because only the last one
        // splits.
        append(title.substring(0, idx + 1))
        withStyle(SpanStyle(color = accentCoral, fontWeight = FontWeight.Bold)) {
            // When 。 is the final character the tail is empty, so the whole title renders black.
            append(title.substring(idx + 1))
        }
    } else AnnotatedString(title)
}
