package com.solmelia.app.ui.redeem

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.theme.BrandBlue
import com.solmelia.app.ui.theme.DividerGray
import com.solmelia.app.ui.theme.MutedText
import com.solmelia.app.ui.theme.SurfaceWhite

private val StepCircleSize = 28.dp

// Three-step progress bar; steps are numbered from 1 and joined by connectors.
@Composable
private fun RedeemStepBar(
    step: Int,
    step2Label: String,
    modifier: Modifier = Modifier,
) {
    // Only the middle label varies; the first and last steps are fixed.
    val labels = listOf("输入兑换码", step2Label, "开通结果")
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        labels.forEachIndexed { index, label ->
            val n = index + 1
            // With step = 2, step 1 shows a check, step 2 shows a blue "2" and step 3 stays grey.
            // A step of 0 or less leaves all grey, and 4 or more marks all three done.
            StepItem(
                number = n,
                label = label,
                active = step >= n,
                done = step > n,
                modifier = Modifier.weight(1f),
            )
            // Connectors go only between items, so three steps get two. The connector after step n
            // lights once step reaches n + 1.
            if (index < labels.lastIndex) {
                StepConnector(active = step >= n + 1)
            }
        }
    }
}

// A numbered circle (or a check mark once done) with the step's label beneath it.
@Composable
private fun StepItem(
    number: Int,
    label: String,
    active: Boolean,
    done: Boolean,
    modifier: Modifier = Modifier,
) {
    // Both colours use the same 250 ms tween so the circle and its label change together.
    val circleColor by animateColorAsState(
        targetValue = if (active) BrandBlue else DividerGray,
        animationSpec = tween(250),
        label = "step-circle-color",
    )
    val textColor by animateColorAsState(
        targetValue = if (active) BrandBlue else MutedText,
        animationSpec = tween(250),
        label = "step-text-color",
    )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(StepCircleSize)
                .clip(CircleShape)
                .background(circleColor),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                // The check has no content description; the label below names the step.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = SurfaceWhite,
                )
            } else {
                Text(
                    text = number.toString(),
                    color = if (active) SurfaceWhite else MutedText,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Items share the row width equally, so long labels wrap, up to two lines.
        Text(
            text = label,
            color = textColor,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
