package com.solmelia.app.ui.redeem

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold

private val CardShape = RoundedCornerShape(12.dp)
private val GridItemShape = RoundedCornerShape(10.dp)
private val StepCircleSize = 28.dp

/**
 * Every redeem section uses the 12dp card shape; padding defaults to 20dp on all sides unless a
 * caller overrides it.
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
        // The Column gives callers a ColumnScope receiver and stacks their content at full card
        // width.
        Column(Modifier.fillMaxWidth()) {
            content()
        }
    }
}

@Composable
fun CardKeyRedeemScreen(
    onBack: () -> Unit,
    onGoProducts: () -> Unit,
    onGoHome: () -> Unit,
    viewModel: CardKeyRedeemViewModel = viewModel(),
) {
    // Collection pauses while the screen's lifecycle is below STARTED and resumes with the latest
    // state, so a backgrounded screen does not recompose.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val showNotice = remember { false }
    MessageHost(viewModel)
    SubPageScaffold(title = "卡密兑换", onBack = onBack) { inner ->
        CardKeyRedeemContent(state, showNotice, viewModel, onGoProducts, onGoHome, inner)
    }
    // The notice dialog only applies to YD cloud cards on the second step.
    if (state.showYdNoticeModal && state.validateData?.isYdCloud == true && state.step == 2) {
        YdNoticeDialog(state.ydNoticeCountdown, onConfirm = viewModel::confirmYdNotice, onDisagree = viewModel::disagreeYdNotice)
    }
}
