package com.solmelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solmelia.app.data.remote.dto.InviteInfoData
import com.solmelia.app.data.remote.dto.RechargeTier
import com.solmelia.app.ui.theme.ctaGradient
import com.solmelia.app.ui.theme.ctaOrange
import com.solmelia.app.ui.theme.inkMuted
import com.solmelia.app.ui.theme.inkText

@Composable
private fun RechargeTierRow(tier: RechargeTier, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF8FAFF))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take the leftover width, so the button stays at the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("${formatAmount(tier.rechargeAmount)}币", style = MaterialTheme.typography.titleMedium, color = inkText, fontWeight = FontWeight.Bold)
            // A null gift text adds no second line.
            formatGiftText(tier)?.let {
                Text(
                    it,
                    color = ctaOrange,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(ctaGradient())
                .clickable(onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 9.dp),
        ) {
            Text("充值", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/* ---------- 大使推广 ---------- */

@Composable
private fun AmbassadorSection(data: InviteInfoData, onPromote: () -> Unit) {
    SectionShell(color = Color(0xFFF3F6FB)) {
        // 文案中 wordPosition 指向的字（从 1 开始计）高亮显示
        val info = data.levelInfo
        // Falls back to the level description when the copy is empty or only whitespace; the
        // position then indexes that text.
        val baseText = data.wenan.ifBlank { info.description }
        val typoIdx = data.wordPosition
        // The range check keeps both substring calls and the index in bounds; zero, negative or
        // past-the-end positions show the text unstyled. Positions count UTF-16 chars, so a
        // character outside the BMP takes two.
        val hasTypo = typoIdx in 1..baseText.length
        Text(
            text = if (hasTypo) {
                buildAnnotatedString {
                    // For "abcd" and position 2 this appends "a", then "b" styled, then "cd".
                    append(baseText.substring(0, typoIdx - 1))
                    withStyle(SpanStyle(color = Color(0xFFD23216), fontWeight = FontWeight.SemiBold)) {
                        append(baseText[typoIdx - 1])
                    }
                    append(baseText.substring(typoIdx))
                }
            } else {
                AnnotatedString(baseText)
            },
            style = MaterialTheme.typography.bodySmall,
            color = inkMuted,
            lineHeight = 18.sp,
        )
    }
}
