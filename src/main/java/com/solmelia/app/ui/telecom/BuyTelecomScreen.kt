/*
 * Renders a purchase screen for a cloud desktop product, driven entirely by the state flow of
 * BuyTelecomViewModel. The screen starts loading when it first appears and shows a loading
 * indicator until state.loading clears. It then shows six option sections, a balance card and a
 * pay button, and every tap goes back to the view model as a list index. Two dialogs overlay the
 * page when their state flags are set. TelecomSection lays the options out two per row, and
 * TelecomChip highlights the one whose index matches the selected index.
 */
package com.solmelia.app.ui.telecom

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.AppTopBar
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.profile.ProfileCreateProgressDialog
import com.solmelia.app.ui.profile.ProfileCreateProgressStatus
import com.solmelia.app.ui.theme.appBackground
import com.solmelia.app.ui.theme.appPageGradient
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

@Composable
fun BuyTelecomScreen(
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: BuyTelecomViewModel = viewModel(),
) {
    // Collection pauses when the lifecycle drops below STARTED, and each new state value
    // recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    MessageHost(viewModel)
    // The Unit key makes load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    Surface(Modifier.fillMaxSize(), color = appBackground) {
        Column(Modifier.fillMaxSize().background(appPageGradient())) {
            AppTopBar("天翼云电脑", onBack)
            if (state.loading) {
                AppPageLoading(Modifier.fillMaxSize())
            } else {
                // weight(1f) gives the scrolling column the leftover height, so the pay button
                // stays pinned below it instead of scrolling away.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Labels are built in the same order as the view model's lists, because the
                    // tapped index is sent back unchanged. A product with a null name falls back
                    // to a fixed label.
                    TelecomSection("配置", state.products.map { it.name ?: "配置" }, state.selectedProductIndex) { viewModel.selectProduct(it) }
                    // A null price shows as "0", so a plan titled "A" with price "30" reads "A
                    // ¥30", and one with no price reads "A ¥0".
                    TelecomSection("时长", state.plans.map { "${it.displayTitle} ¥${it.price ?: "0"}" }, state.selectedPlanIndex) { viewModel.selectPlan(it) }
                    // The pool label tries zoneName first, then province, then a fixed label.
                    // Selection goes through onPoolSelected rather than a select-style method.
                    TelecomSection("资源池", state.pools.map { it.zoneName ?: it.province ?: "资源池" }, state.selectedPoolIndex) { viewModel.onPoolSelected(it) }
                    TelecomSection("镜像", state.images.map { it.displayName }, state.selectedImageIndex) { viewModel.selectImage(it) }
                    TelecomSection("子网", state.subnets.map { it.displayName }, state.selectedSubnetIndex) { viewModel.selectSubnet(it) }
                    TelecomSection("部门", state.orgs.map { it.displayName }, state.selectedOrgIndex) { viewModel.selectOrg(it) }
                    SectionCard {
                        androidx.compose.foundation.layout.Column {
                            Text("支付方式", color = inkText, fontWeight = FontWeight.SemiBold)
                            Text("天翼仅支持云豆支付", Modifier.padding(top = 4.dp), color = subText, style = MaterialTheme.typography.bodySmall)
                            Text("余额：${state.userBalance ?: "0.00"} 云豆", Modifier.padding(top = 8.dp), color = brandBlue)
                        }
                    }
                }
                // The button is disabled while submitting, which blocks a second submit until the
                // first one finishes. onSuccess is handed to the view model to call.
                Button(
                    onClick = { viewModel.submit(onSuccess) },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    enabled = !state.submitting,
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
                ) { Text("云豆支付 ¥${state.payableAmount}") }
            }
        }
    }
    if (state.showCtccDialog) {
        CtccProfileDialog(
            state.ctccAccount,
            state.ctccEmail,
            false,
            viewModel::closeCtccDialog,
            viewModel::saveCtccProfile,
        )
    }
    // The dismiss callback reads the status at tap time and does nothing while it is Creating, so
    // the dialog can't be closed until creation ends.
    if (state.showProgress) {
        ProfileCreateProgressDialog(
            state.progressStatus,
            state.progressTitle,
            state.progressDesc,
            state.progressPercent,
            { if (state.progressStatus != ProfileCreateProgressStatus.Creating) viewModel.dismissProgress(onSuccess) },
        )
    }
}

@Composable
internal fun TelecomSection(
    title: String,
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // An empty list draws nothing, not even the title, so sections with no data disappear from the
    // page.
    if (options.isEmpty()) return
    SectionCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, color = inkText, fontWeight = FontWeight.SemiBold)
            // Options are grouped in pairs, and each flat index is rebuilt as rowIndex * 2 + i.
            // For example, five options give rows [0,1], [2,3] and [4], and the lone chip in the
            // last row reports index 4.
            options.chunked(2).forEachIndexed { rowIndex, row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEachIndexed { i, option ->
                        val index = rowIndex * 2 + i
                        TelecomChip(
                            text = option,
                            selected = selected == index,
                            modifier = Modifier.weight(1f),
                            onClick = { onSelect(index) },
                        )
                    }
                    // A weighted empty box fills the missing slot, so a single chip keeps half the
                    // width instead of stretching across the row.
                    if (row.size == 1) {
                        androidx.compose.foundation.layout.Box(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun TelecomChip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clipping comes before the background and clickable modifiers, so both the fill and the touch
    // ripple follow the rounded corners.
    androidx.compose.foundation.layout.Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) brandBlueLight else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Labels longer than two lines are cut off, which keeps chips in the same row at a bounded
        // height.
        Text(
            text = text,
            color = if (selected) brandBlue else inkText,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
