package com.solmelia.app.ui.redeem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.auth.PrimaryButton
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.AppLoadingOrange
import com.solmelia.app.ui.components.AppLoadingSize
import com.solmelia.app.ui.theme.DangerRed
import com.solmelia.app.ui.theme.InkText
import com.solmelia.app.ui.theme.SubText
import com.solmelia.app.ui.theme.SuccessGreen
import com.solmelia.app.ui.theme.SurfaceWhite

/**
 * Third step of the redeem flow, chosen by state.resultPhase. Success and Fail each offer their
 * own exits; Loading offers none.
 */
@Composable
private fun Step3Content(
    state: CardKeyRedeemUiState,
    onSuccess: () -> Unit,
    onBackHome: () -> Unit,
    onRetry: () -> Unit,
) {
    // Read above the when so Success and Fail share one pair of values. The target is fixed at 1f,
    // so the icon draws at full size and full opacity.
    val resultScale by animateFloatAsState(targetValue = 1f, label = "resultScale")
    val resultAlpha by animateFloatAsState(targetValue = 1f, label = "resultAlpha")

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Exhaustive over the nullable phase. A new RedeemResultPhase value will not compile until
        // it gets a branch here.
        when (state.resultPhase) {
            RedeemResultPhase.Loading -> {
                AppLoadingIndicator(size = AppLoadingSize.Page, color = AppLoadingOrange)
                Spacer(Modifier.height(24.dp))
                Text(state.loadingTitle, style = MaterialTheme.typography.titleLarge, color = InkText, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(state.loadingDesc, style = MaterialTheme.typography.bodyMedium, color = SubText, textAlign = TextAlign.Center)
            }
            RedeemResultPhase.Success -> {
                ResultIcon(success = true, scale = resultScale, alpha = resultAlpha)
                Spacer(Modifier.height(20.dp))
                Text(state.successTitle, style = MaterialTheme.typography.titleLarge, color = InkText, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(state.resultMsg, style = MaterialTheme.typography.bodyMedium, color = SubText, textAlign = TextAlign.Center)
                Spacer(Modifier.height(28.dp))
                PrimaryButton("查看我的产品", false, onSuccess)
                Spacer(Modifier.height(12.dp))
                SecondaryButton(text = "返回首页", onClick = onBackHome)
            }
            RedeemResultPhase.Fail -> {
                ResultIcon(success = false, scale = resultScale, alpha = resultAlpha)
                Spacer(Modifier.height(20.dp))
                // The failure title is fixed text, while the reason comes from state.resultMsg.
                // Success takes both its title and its message from state.
                Text("开通失败", style = MaterialTheme.typography.titleLarge, color = InkText, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(state.resultMsg, style = MaterialTheme.typography.bodyMedium, color = SubText, textAlign = TextAlign.Center)
                Spacer(Modifier.height(28.dp))
                // Fail offers only a retry; there is no home button here.
                SecondaryButton(text = "重新选择", onClick = onRetry)
            }
            // No result phase yet: nothing is shown
            null -> {}
        }
    }
}

@Composable
private fun ResultIcon(success: Boolean, scale: Float, alpha: Float) {
    // graphicsLayer comes before clip and background, so scale and alpha apply to the coloured
    // circle and the icon together. Layout still reserves 72dp at any scale.
    Box(
        modifier = Modifier
            .size(72.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha }
            .clip(CircleShape)
            .background(if (success) SuccessGreen else DangerRed),
        contentAlignment = Alignment.Center,
    ) {
        // Left without a content description because the title text below already states the
        // outcome.
        Icon(
            if (success) Icons.Filled.Check else Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = SurfaceWhite,
        )
    }
}
