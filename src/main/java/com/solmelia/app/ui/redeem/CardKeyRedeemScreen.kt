/*
 * Renders the three-step card-key redeem flow in Compose: entering a code, reviewing and
 * configuring the validated product, and showing the result. The screen collects the view model's
 * UI state once and passes the State holder down, so each step reads current values where it uses
 * them. User actions go straight to view-model methods such as validateCode, exchange, selectZone
 * and backToStep2. A step bar sits above an AnimatedContent keyed on the step number, and the
 * content slides forward or back with each step change. Step two switches between a
 * manual-parameter layout and a region/image layout, and a notice dialog with a confirm countdown
 * overlays the second step for YD cloud cards.
 */
package com.solmelia.app.ui.redeem

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.MallCustomField
import com.solmelia.app.data.remote.dto.MallManualParam
import com.solmelia.app.data.remote.dto.MallZone
import com.solmelia.app.data.remote.dto.RedeemValidateData
import com.solmelia.app.ui.auth.PrimaryButton
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.appLoadingOrange
import com.solmelia.app.ui.components.AppLoadingSize
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.BrandBlue
import com.solmelia.app.ui.theme.DangerRed
import com.solmelia.app.ui.theme.DividerGray
import com.solmelia.app.ui.theme.H5Gutter
import com.solmelia.app.ui.theme.InkText
import com.solmelia.app.ui.theme.MutedText
import com.solmelia.app.ui.theme.SubText
import com.solmelia.app.ui.theme.SuccessGreen
import com.solmelia.app.ui.theme.SurfaceWhite
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.dividerGray
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.inputFill
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.theme.subText

/**
 * Shared shapes and the step circle diameter. StepCircleSize also sets the connector's top offset,
 * so the line sits at the level of the circles' middle.
 */
private val CardShape = RoundedCornerShape(12.dp)
private val GridItemShape = RoundedCornerShape(10.dp)
private val StepCircleSize = 28.dp

/**
 * Wraps SectionCard with the screen's 12dp corner shape and a full-width Column, so callers get a
 * ColumnScope body. Padding defaults to 20dp on every side.
 */
@Composable
private fun RedeemSectionCard(
    contentPadding: PaddingValues = PaddingValues(20.dp),
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    SectionCard(
        modifier = modifier,
        shape = CardShape,
        contentPadding = contentPadding,
    ) {
        Column(Modifier.fillMaxWidth()) {
            content()
        }
    }
}

/**
 * Entry composable. It keeps the lifecycle-aware State holder rather than only its value, so
 * CardKeyRedeemContent and the steps read state.value at the point of use.
 */
@Composable
fun CardKeyRedeemScreen(
    onBack: () -> Unit,
    onGoProducts: () -> Unit,
    onGoHome: () -> Unit,
    viewModel: CardKeyRedeemViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below started. The
    // holder is passed to the content, and the delegate below serves the dialog check.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Remembered as false, so stepContentTransform takes the fade-and-slide branch here.
    val reduceMotion = remember { false }
    MessageHost(viewModel)
    // The scaffold's inner padding reaches the content through its modifier parameter.
    SubPageScaffold(title = "卡密兑换", onBack = onBack) { inner ->
        CardKeyRedeemContent(stateHolder, viewModel, onGoProducts, onGoHome, reduceMotion, inner)
    }
    // The notice dialog only applies to YD cloud cards on the second step.
    if (state.showYdNoticeModal && state.validateData?.isYdCloud == true && state.step == 2) {
        // Confirm and disagree go back to the view model, which also supplies the countdown shown
        // in the confirm label.
        YdNoticeDialog(state.ydNoticeCountdown, onConfirm = viewModel::confirmYdNotice, onDisagree = viewModel::disagreeYdNotice)
    }
}

@Composable
internal fun CardKeyRedeemContent(
    state: State<CardKeyRedeemUiState>,
    model: CardKeyRedeemViewModel,
    onGoProducts: () -> Unit,
    onGoHome: () -> Unit,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // navigationBarsPadding keeps the content above the system navigation bar. The step bar takes
    // its natural height, and AnimatedContent fills the rest through weight(1f).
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

        // Content changes only when the step number changes. The transition lambda is remembered
        // once, so it keeps the reduceMotion value from the first composition.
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
                onGoProducts = onGoProducts,
                onGoHome = onGoHome,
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
    // Offsets are a quarter of the content width. Going forward, for example from step 1 to 2 on a
    // 400px-wide area, the new content enters from +100px while the old content exits toward
    // -100px. Going back flips both signs. Enter runs 250ms and exit runs 200ms.
    val enter = fadeIn(tween(250, easing = FastOutSlowInEasing)) +
        slideInHorizontally(tween(250, easing = FastOutSlowInEasing)) { full ->
            if (targetState > initialState) full / 4 else -full / 4
        }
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
    onGoProducts: () -> Unit,
    onGoHome: () -> Unit,
) {
    // Any step value other than 1 or 2, including 0 or anything above 3, renders the result step.
    when (step) {
        1 -> Step1Content(
            state.value.redeemCode,
            state.value.queryLoading,
            model::setRedeemCode,
            model::validateCode,
        )

        // Step two gets the whole state value plus the view-model handlers for going back,
        // submitting, and changing the zone, image and custom fields.
        2 -> Step2Content(
            state.value,
            model::backToStep1,
            model::exchange,
            model::selectZone,
            model::selectImage,
            model::setCustomField,
        )

        else -> Step3Content(
            state.value,
            onGoProducts,
            onGoHome,
            model::backToStep2,
        )
    }
}

// Three-step progress bar; steps are numbered from 1 and joined by connectors.
@Composable
private fun RedeemStepBar(
    step: Int,
    step2Label: String,
    modifier: Modifier = Modifier,
) {
    // The middle label comes from state, so it can vary by product, while the outer two labels are
    // fixed.
    val labels = listOf("输入兑换码", step2Label, "开通结果")
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        labels.forEachIndexed { index, label ->
            val n = index + 1
            // Worked case for step 2: item 1 is active and done (check mark), item 2 is active but
            // not done, and item 3 is inactive. The first connector is active because 2 >= 2, and
            // the second is not because 2 >= 3 fails.
            StepItem(
                number = n,
                label = label,
                active = step >= n,
                done = step > n,
                modifier = Modifier.weight(1f),
            )
            // Connectors go only between items, so three labels yield two connectors. Each one
            // fills once the step after it is reached.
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
    // Circle and label colors fade over 250ms when a step turns active or inactive, instead of
    // jumping.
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
            // A finished step swaps its number for a white check. The current active step shows a
            // white number, and an inactive step shows a muted number on the grey circle.
            if (done) {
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
        // maxLines of 2 lets a long step-two label wrap inside the item's weighted third of the
        // row.
        Text(
            text = label,
            color = textColor,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

@Composable
private fun StepConnector(active: Boolean) {
    val lineColor by animateColorAsState(
        targetValue = if (active) brandBlue else dividerGray,
        animationSpec = tween(250),
        label = "step-line-color",
    )
    // The fill fraction animates between 0 and 1 over 300ms, alongside the 250ms color change.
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
        // fillMaxWidth(progress) takes that fraction of the 24dp track over the grey background;
        // for example, 0.5 gives a 12dp fill.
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
    // The column scrolls vertically and pads for the IME, so the field and button stay reachable
    // while the keyboard is open.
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
            // Edits are dropped while validation is loading, so the code cannot change under an
            // in-flight query.
            AppTextField(
                value = redeemCode,
                onValueChange = { v -> if (!loading) onCodeChange(v) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "请输入兑换码",
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            // Disabled for empty or whitespace-only input; for example, "   " trims to empty and
            // keeps the button off.
            PrimaryButton(
                text = "下一步",
                loading = loading,
                onClick = onNext,
                enabled = redeemCode.trim().isNotBlank(),
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

// Step-two section bodies: product and package rows, manual parameters, custom fields,
// regions, images and notices.

@Composable
private fun ProductInfoSection(data: RedeemValidateData) {
    Text("商品信息", color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))

    // The product row is omitted when the product or its name is null. The package row falls back
    // from label to name to a dash.
    data.product?.name?.let { InfoRow("商品", it) }
    data.packageInfo?.let { InfoRow("套餐", it.label ?: it.name ?: "—") }
}

@Composable
private fun ManualParamsSection(data: RedeemValidateData) {
    Text("开通参数", color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))

    // A null or empty parameter list renders only the heading.
    data.manualParams.orEmpty().forEach { param ->
        ManualParamRow(param)
    }
}

@Composable
private fun CustomFieldsSection(
    data: RedeemValidateData,
    state: CardKeyRedeemUiState,
    onCustomFieldChange: (String, String) -> Unit,
) {
    Text("订购信息", color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))
    // Each field's value is looked up by fieldId, and a missing entry shows as empty. Edits are
    // reported with the same fieldId, so input from different fields never mixes.
    data.customFields.orEmpty().forEach { field ->
        val value = state.customFieldValues[field.fieldId].orEmpty()
        CustomFieldRow(
            field,
            value,
            { newValue -> onCustomFieldChange(field.fieldId, newValue) },
        )
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun RegionRowSection(
    state: CardKeyRedeemUiState,
    zones: List<MallZone>,
    onSelectZone: (Int) -> Unit,
) {
    Text(state.regionRowLabel, color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    // Options show each zone's displayName. The highlight comes from selectedZoneIndex in state,
    // so a tap only reports its index, and the tile turns selected once state changes.
    SelectionGrid(
        zones.map { it.displayName },
        state.selectedZoneIndex,
        onSelectZone,
    )
}

@Composable
private fun ImageRowSection(
    state: CardKeyRedeemUiState,
    onSelectImage: (Int) -> Unit,
) {
    Text(state.imageRowLabel, color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    // With no images, the empty message depends on isTyCloud. Otherwise the grid highlights
    // selectedImageIndex.
    when {
        state.regionImages.isEmpty() -> Text(
            text = if (state.isTyCloud) "该资源池暂无可选镜像" else "该可用区暂无可选操作系统",
            color = MutedText,
            style = MaterialTheme.typography.bodyMedium,
        )

        else -> SelectionGrid(
            state.regionImages.map { it.displayName },
            state.selectedImageIndex,
            onSelectImage,
        )
    }
}

@Composable
private fun EmptyConfigNote(state: CardKeyRedeemUiState) {
    // The wording follows isTyCloud, matching the empty-image message in ImageRowSection.
    Text(
        text = if (state.isTyCloud) "暂无资源池配置" else "暂无可用区配置",
        color = MutedText,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ProductNoticeSection(text: String) {
    Text("商品须知", color = InkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    Text(text, color = SubText, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Step two of the redeem flow: the product and package, then the manual parameters and order
 * fields for manual products, or the region and image choices when a selection is needed, then
 * the product notice and the back and redeem buttons. Nothing is shown without a validation
 * result.
 */
@Composable
private fun Step2Content(
    state: CardKeyRedeemUiState,
    onBack: () -> Unit,
    onExchange: () -> Unit,
    onZoneSelect: (Int) -> Unit,
    onImageSelect: (Int) -> Unit,
    onCustomFieldChange: (String, String) -> Unit,
) {
    // The early return leaves step two blank until validateData is set.
    val data = state.validateData ?: return
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = H5Gutter.mallContent)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        RedeemSectionCard { ProductInfoSection(data) }
        // Manual products take precedence over selection, as in the exchange payload.
        if (data.isManual) {
            // Empty lists skip their cards, so a manual product with neither list shows only the
            // product info, the notice and the buttons.
            if (data.manualParams.orEmpty().isNotEmpty()) {
                RedeemSectionCard { ManualParamsSection(data) }
            }
            if (data.customFields.orEmpty().isNotEmpty()) {
                RedeemSectionCard { CustomFieldsSection(data, state, onCustomFieldChange) }
            }
        } else if (data.needsSelection) {
            // An empty region list shows the empty-config note in place of both the region grid
            // and the image grid.
            val zones = data.selectionRegions
            RedeemSectionCard {
                if (zones.isEmpty()) {
                    EmptyConfigNote(state)
                } else {
                    RegionRowSection(state, zones, onZoneSelect)
                    Spacer(Modifier.height(16.dp))
                    ImageRowSection(state, onImageSelect)
                }
            }
        }
        // A missing or whitespace-only notice is skipped, so no empty notice card appears.
        // Otherwise the trimmed text is shown.
        val notice = data.product?.notice?.trim()?.takeIf { it.isNotBlank() }
        if (notice != null) {
            RedeemSectionCard { ProductNoticeSection(notice) }
        }
        // Both buttons take weight(1f), so each gets half the row minus the 12dp gap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Back uses the handler wired to backToStep1 in RedeemStepContent.
            SecondaryButton(
                text = "上一步",
                onClick = onBack,
                modifier = Modifier.weight(1f),
            )
            // Enabled only when state.canSubmit holds; the label and spinner follow submitting.
            PrimaryButton(
                text = if (state.submitting) "处理中..." else "确认兑换",
                loading = state.submitting,
                onClick = onExchange,
                modifier = Modifier.weight(1f),
                enabled = state.canSubmit,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Step3Content(
    state: CardKeyRedeemUiState,
    onGoProducts: () -> Unit,
    onGoHome: () -> Unit,
    onRetry: () -> Unit,
) {
    val resultScale by animateFloatAsState(targetValue = 1f, label = "resultScale")
    val resultAlpha by animateFloatAsState(targetValue = 1f, label = "resultAlpha")

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The phase picks the body. Loading shows loadingTitle and loadingDesc from state, while
        // success and failure both show resultMsg under their own titles.
        when (state.resultPhase) {
            RedeemResultPhase.Loading -> {
                AppLoadingIndicator(size = AppLoadingSize.Page, color = appLoadingOrange)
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
                // Success offers the products page first and the home page second.
                PrimaryButton("查看我的产品", false, onGoProducts)
                Spacer(Modifier.height(12.dp))
                SecondaryButton(text = "返回首页", onClick = onGoHome)
            }
            RedeemResultPhase.Fail -> {
                ResultIcon(success = false, scale = resultScale, alpha = resultAlpha)
                Spacer(Modifier.height(20.dp))
                Text("开通失败", style = MaterialTheme.typography.titleLarge, color = InkText, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(state.resultMsg, style = MaterialTheme.typography.bodyMedium, color = SubText, textAlign = TextAlign.Center)
                Spacer(Modifier.height(28.dp))
                // Retry uses the handler wired to backToStep2, so it returns to the configuration
                // step rather than to code entry.
                SecondaryButton(text = "重新选择", onClick = onRetry)
            }
            // No result phase yet: nothing is shown
            null -> {}
        }
    }
}

@Composable
private fun ResultIcon(success: Boolean, scale: Float, alpha: Float) {
    // graphicsLayer comes before clip and background, so the scale and alpha apply to the whole
    // green or red circle together with its icon.
    Box(
        modifier = Modifier
            .size(72.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha }
            .clip(CircleShape)
            .background(if (success) SuccessGreen else DangerRed),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (success) Icons.Filled.Check else Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = SurfaceWhite,
        )
    }
}

// Applies the result icon's animated scale (both axes) and alpha.
private fun GraphicsLayerScope.resultIconScaleAlpha(scale: Float, alpha: Float) {
    scaleX = scale
    scaleY = scale
    this.alpha = alpha
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = subText, style = MaterialTheme.typography.bodyMedium)
        // weight(1f, fill = false) lets the value use only the width left after the label and wrap
        // there, so a long value cannot push the label out of the row.
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = inkText,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}

/** 实例手填参数项。值缺失时显示「—」。只读展示。 */
@Composable
private fun ManualParamRow(param: MallManualParam) {
    // Reuses InfoRow, so parameter rows line up with the product and package rows above them.
    InfoRow(param.displayName, param.value ?: "—")
}

/** 补充字段输入项。占位文字依次取 description、placeholder，都缺失时为「请填写」。 */
@Composable
private fun CustomFieldRow(
    field: MallCustomField,
    value: String,
    onChange: (String) -> Unit,
) {
    // The label sits 6dp above the field. Edits go to onChange as typed, without trimming.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            field.displayName,
            style = MaterialTheme.typography.bodyMedium,
            color = subText,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        AppTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = field.description ?: field.placeholder ?: "请填写",
            singleLine = true,
        )
    }
}

// Selection grid that lays out its options in rows of three; short rows are
// padded with spacers so every tile keeps the same width.
@Composable
private fun SelectionGrid(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    // Rows are built from chunks of indices; for example, five items give [0,1,2] and [3,4]. Each
    // tile reports its own index on tap.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.indices.chunked(3).forEach { rowIndices ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowIndices.forEach { index ->
                    GridItem(
                        text = items[index],
                        selected = selectedIndex == index,
                        onClick = { onSelect(index) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // 3 minus the row size is zero for full rows, so only a short last row gets
                // spacers; in the five-item case it gets one.
                repeat(3 - rowIndices.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun GridItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The unselected border uses the same inputFill color as the background, so only a selected
    // tile shows a visible outline. All three colors fade over 200ms.
    val bgAnim = animateColorAsState(
        targetValue = if (selected) brandBlueLight else inputFill,
        animationSpec = tween(200), label = "grid-bg"
    )
    val borderAnim = animateColorAsState(
        targetValue = if (selected) brandBlue else inputFill,
        animationSpec = tween(200), label = "grid-border"
    )
    val textAnim = animateColorAsState(
        targetValue = if (selected) brandBlue else inkText,
        animationSpec = tween(200), label = "grid-text"
    )
    // clip comes before background and clickable, so the fill and the touch ripple follow the
    // rounded shape. Padding comes after clickable, so the whole tile, padding included, is
    // tappable.
    Box(
        modifier = modifier
            .clip(GridItemShape)
            .background(bgAnim.value)
            .border(1.dp, borderAnim.value, GridItemShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textAnim.value,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The caller's modifier is applied before fillMaxWidth, so in a weighted Row the button fills
    // its share, and on its own it spans the column. Height is fixed at 48dp. The border alpha
    // drops from 0.45 to 0.22 when disabled, and disabled text uses 0.38.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = SurfaceWhite,
            contentColor = BrandBlue,
            disabledContainerColor = SurfaceWhite,
            disabledContentColor = BrandBlue.copy(alpha = 0.38f),
        ),
        border = BorderStroke(
            1.dp,
            BrandBlue.copy(alpha = if (enabled) 0.45f else 0.22f),
        ),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
    }
}

/** 标题「温馨提示」，内容一段、「确认」带倒计时，「不同意」 */
@Composable
private fun YdNoticeDialog(
    countdown: Int,
    onConfirm: () -> Unit,
    onDisagree: () -> Unit,
) {
    // Back presses and outside taps are ignored, so the dialog only closes through a choice.
    // Confirm stays disabled while countdown is above zero, and the label shows the remaining
    // seconds. A zero or negative count enables it and drops the suffix.
    AppDialog(
        title = "温馨提示",
        onDismiss = onDisagree,
        dismissible = false,
        message = {
            // 同一段里混排，「本站禁止出售虚拟资源类商品」加粗并用 #e88e37
            Text(
                buildAnnotatedString {
                    // The three appends form one paragraph. Only the middle span carries the bold
                    // orange style, so the text before and after keeps the base bodyMedium style.
                    append("凡本站提供的卡密商品均为本平台实时购买的正规商品，平台不对卡密做任何私自处理。若因商品质量问题遇到无法解决的情况，一律以商家客服为主（客服信息请联系首页站长），我们仅从旁协助安抚。在此提醒广大客户，本店不保障虚拟资源的有效性，请在购买前联系客服核实清楚。下单即同意")
                    withStyle(
                        SpanStyle(
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFE88E37),
                        ),
                    ) {
                        append("本站禁止出售虚拟资源类商品")
                    }
                    append("，不接受任何违禁商品。")
                },
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 22.sp,
            )
        },
        actions = {
            AppDialogActions(
                confirmText = if (countdown > 0) "确认(${countdown}s)" else "确认",
                onConfirm = onConfirm,
                dismissText = "不同意",
                onDismiss = onDisagree,
                confirmEnabled = countdown <= 0,
            )
        },
    )
}
