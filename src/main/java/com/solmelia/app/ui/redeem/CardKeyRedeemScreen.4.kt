package com.solmelia.app.ui.redeem

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.auth.PrimaryButton
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.theme.H5Gutter
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.dividerGray
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mutedText

/**
 * Circle diameter; the connector drops by half of it (14dp) so its line sits level with the circle
 * centres.
 */
private val StepCircleSize = 28.dp

@Composable
private fun StepConnector(active: Boolean) {
    val lineColor by animateColorAsState(
        targetValue = if (active) brandBlue else dividerGray,
        animationSpec = tween(250),
        label = "step-line-color",
    )
    // Fill fraction from 0 to 1 of the 24dp track, so 0.5 paints 12dp. It runs for 300ms, slightly
    // longer than the 250ms colour change.
    val progress by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(300, easing = FastOutSlowInEasing),
        label = "step-line-progress",
    )
    // Grey track with an animated fill that grows when the step becomes active
    Box(
        modifier = Modifier
            .width(24.dp)
            .padding(top = StepCircleSize / 2)
            .height(3.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(dividerGray),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(progress)
                .height(3.dp)
                .background(lineColor),
        )
    }
}

@Composable
private fun Step1Content(
    redeemCode: String,
    loading: Boolean,
    onCodeChange: (String) -> Unit,
    onNext: () -> Unit,
) {
    // imePadding sits inside the scroll, so the field can be scrolled above the on-screen
    // keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = H5Gutter.mallContent)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RedeemSectionCard {
            Text("请输入兑换码", color = inkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text("输入兑换码后将自动识别绑定的商品与套餐", color = mutedText, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(16.dp))
            AppTextField(
                value = redeemCode,
                onValueChange = { v -> if (!loading) onCodeChange(v) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "请输入兑换码",
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            // Enabled only when the code has at least one non-whitespace character; blank or
            // space-only input keeps the button disabled.
            PrimaryButton(
                text = "下一步",
                loading = loading,
                onClick = onNext,
                enabled = redeemCode.trim().isNotBlank(),
            )
        }
        // Leaves space below the card at the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}
