package com.solmelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solmelia.app.data.remote.dto.InviteInfoData
import com.solmelia.app.ui.theme.BrandBlue
import com.solmelia.app.ui.theme.InkText
import com.solmelia.app.ui.theme.SubText
import com.solmelia.app.ui.theme.SurfaceWhite

// The ambassador section: a headline and subtitle above a card with the promotion steps and a button.
@Composable
private fun AmbassadorSection(
    inviteInfo: InviteInfoData?,
    onInviteClick: () -> Unit
) {
    SectionShell {
        Text(
            text = "云电脑之家 邀友领好礼",
            style = MaterialTheme.typography.headlineMedium,
            color = InkText,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        // inviteInfo may be null and is passed on unchanged, so ambassadorSubtitle decides what
        // text to show when no invite data is present.
        val subtitle = ambassadorSubtitle(inviteInfo)
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = SubText,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
                .padding(top = 8.dp)
        )
        // Modifier order matters here: the top padding comes before clip and background, so the
        // 14dp gap stays outside the white rounded card. The 18dp padding comes after background,
        // so it insets the content inside the card.
        Column(
            modifier = Modifier
                .padding(top = 14.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(SurfaceWhite)
                .padding(18.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "推广4步走，达标领奖励",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = InkText
            )
            Column(
                modifier = Modifier.padding(top = 14.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // One numbered row is drawn for each entry in ambassadorSteps, in list order. The
                // count comes from the list, not from the heading text.
                ambassadorSteps.forEachIndexed { index, step ->
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Step number badge
                        Box(
                            modifier = Modifier.size(26.dp).clip(CircleShape).background(Color(0xFFEFF6FF)),
                            contentAlignment = Alignment.Center
                        ) {
                            // forEachIndexed counts from zero, so the badge adds one. The first
                            // step shows "1" and the fourth shows "4".
                            Text(
                                text = (index + 1).toString(),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = BrandBlue
                            )
                        }
                        // The start padding keeps the step text 10dp clear of the 26dp badge.
                        Text(
                            text = step,
                            style = MaterialTheme.typography.bodySmall,
                            color = InkText,
                            modifier = Modifier.padding(start = 10.dp)
                        )
                    }
                }
            }
            // onInviteClick is passed straight to the button, so this section keeps no click state
            // of its own.
            GradientButton(
                "我要推广",
                Modifier.padding(top = 16.dp),
                onInviteClick
            )
        }
    }
}
