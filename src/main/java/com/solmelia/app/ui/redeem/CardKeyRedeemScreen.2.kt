package com.solmelia.app.ui.redeem

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.theme.H5Gutter

/**
 * Three-step redeem flow: a step bar on top and an animated body that takes the remaining height.
 */
@Composable
internal fun CardKeyRedeemContent(
    state: State<CardKeyRedeemUiState>,
    model: CardKeyRedeemViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 步骤条
        RedeemStepBar(
            state.value.step,
            state.value.step2Label,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = H5Gutter.mallContent, vertical = 8.dp),
        )

        // The lambda's step, not state.value.step, is passed down so the outgoing page keeps
        // drawing its own step while the incoming one animates in.
        AnimatedContent(
            targetState = state.value.step,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            transitionSpec = remember {
                { stepContentTransform(reduceMotion) }
            },
            label = "redeem-step",
        ) { step ->
            RedeemStepContent(
                step = step,
                state = state,
                model = model,
                onBack = onBack,
                onDone = onDone,
            )
        }
    }
}

// Plain cross-fade when motion is reduced; otherwise fade plus a quarter-width slide
// in the direction of the step change.
private fun AnimatedContentTransitionScope<Int>.stepContentTransform(
    reduceMotion: Boolean,
): ContentTransform {
    if (reduceMotion) {
        return fadeIn(animationSpec = tween(durationMillis = 200)) togetherWith
            fadeOut(animationSpec = tween(durationMillis = 200))
    }
    // Moving forward (e.g. step 1 to 2) enters from the right and exits to the left. On a
    // 400px-wide body the offset is 100px. Moving backward mirrors this.
    val enter = fadeIn(tween(250, easing = FastOutSlowInEasing)) +
        slideInHorizontally(tween(250, easing = FastOutSlowInEasing)) { full ->
            if (targetState > initialState) full / 4 else -full / 4
        }
    // The exit runs 200ms against the 250ms enter, so the old page is gone before the new one
    // settles.
    val exit = fadeOut(tween(200)) +
        slideOutHorizontally(tween(200)) { full ->
            if (targetState > initialState) -full / 4 else full / 4
        }
    return enter togetherWith exit
}

@Composable
private fun RedeemStepContent(
    step: Int,
    state: State<CardKeyRedeemUiState>,
    model: CardKeyRedeemViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    // Any step other than 1 or 2, including out-of-range values, shows Step3Content.
    when (step) {
        1 -> Step1Content(
            state.value.redeemCode,
            state.value.queryLoading,
            model::updateCode,
            model::query,
        )

        2 -> Step2Content(
            state.value,
            model::previous,
            model::next,
            model::onCodeInput,
            model::onTypeSelect,
            model::onConfirm,
        )

        else -> Step3Content(
            state.value,
            onBack,
            onDone,
            model::retry,
        )
    }
}
