/*
 * Renders the third step of card-key redemption as one scrollable card whose body is chosen by
 * state.stage: a spinner while loading, an animated check icon with the record's label on success,
 * or an animated warning icon with a formatted error on failure. The icon entrance is driven
 * separately by state.resultPhase, through an entered flag and two float animations that both icon
 * boxes read inside graphicsLayer. A second decision below the body picks the single navigation
 * button, so stage and service type decide both the title and where the user is sent.
 */
package com.solmelia.app.ui.redeem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.theme.H5Gutter

private val CardShape = RoundedCornerShape(12.dp)

@Composable
private fun Step3Content(
    state: CardKeyRedeemUiState,
    onGoProducts: () -> Unit,
    onGoHome: () -> Unit,
    onRetry: () -> Unit,
) {
    // Starts false, so the icon first renders shrunk and transparent; the effect below flips it to
    // true to start both animations.
    var entered by remember { mutableStateOf(false) }
    // Replay the icon entrance animation whenever the result phase changes.
    LaunchedEffect(state.resultPhase) {
        entered = false
        // Suspends until the next frame so the false value is composed before it becomes true;
        // without this the two writes could land in the same frame and the animations would see no
        // change.
        withFrameNanos { }
        entered = true
    }
    // Held at 0.82 until entered is true and the phase is no longer Loading, then grows to 1 over
    // 280ms, e.g. a phase change to a result animates 0.82 to 1.
    val iconScale by animateFloatAsState(
        targetValue = if (entered && state.resultPhase != RedeemResultPhase.Loading) 1f else 0.82f,
        animationSpec = tween(280, easing = FastOutSlowInEasing),
        label = "result-icon-scale",
    )
    // Fades 0 to 1 over 260ms whenever entered flips; unlike the scale it ignores the Loading
    // phase.
    val iconAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(260),
        label = "result-icon-alpha",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = H5Gutter.mallContent)
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SectionCard(
            modifier = Modifier.fillMaxWidth(),
            shape = CardShape,
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 48.dp),
        ) {
            // Any stage other than these three renders no body, leaving only the spacer and
            // possibly a button.
            when (state.stage) {
                RedeemStage.Loading -> {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(16.dp))
                    Text("正在查询兑换结果", color = MaterialTheme.colorScheme.outline)
                }
                RedeemStage.Success -> {
                    // Scale and alpha are applied in the graphics layer at draw time, so the
                    // animating values do not change the icon's layout size.
                    Box(
                        modifier = Modifier.graphicsLayer {
                            scaleX = iconScale
                            scaleY = iconScale
                            alpha = iconAlpha
                        },
                    ) {
                        BrutalIcon("✓", MaterialTheme.colorScheme.primary, 72.dp)
                    }
                    Spacer(Modifier.height(24.dp))
                    // A null record is treated as not a verification, so the subscription title is
                    // shown.
                    val isVerification = state.record?.serviceType == CardKeyServiceTypes.ACCOUNT_VERIFICATION
                    Text(
                        text = if (isVerification) "兑换成功" else "订阅领取成功",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = state.record?.sourceLabel ?: state.record?.code.orEmpty(),
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
                RedeemStage.Failed -> {
                    Box(
                        modifier = Modifier.graphicsLayer {
                            scaleX = iconScale
                            scaleY = iconScale
                            alpha = iconAlpha
                        },
                    ) {
                        BrutalIcon("⚠", MaterialTheme.colorScheme.error, 72.dp)
                    }
                    Spacer(Modifier.height(24.dp))
                    Text("兑换失败", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = formatRedeemFailureMessage(state.errorMessage),
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
                else -> Unit
            }

            // Always added, so Loading keeps 32dp below the spinner even though no button follows.
            Spacer(Modifier.height(32.dp))
            // Order matters: verification success must be checked before the general Success case,
            // which would otherwise send it to the products page; Loading gets no button.
            when {
                state.stage == RedeemStage.Success &&
                    state.record?.serviceType == CardKeyServiceTypes.ACCOUNT_VERIFICATION -> {
                    PrimaryButton("返回首页", onGoHome)
                }
                state.stage == RedeemStage.Success ||
                    state.stage == RedeemStage.Failed ||
                    state.stage == RedeemStage.Confirm -> {
                    PrimaryButton("返回商品页", onGoProducts)
                }
                else -> Unit
            }
        }
    }
}
