/*
 * Shows the account cancellation page. The status is fetched from AccountCancelViewModel each time
 * the screen resumes, then either a progress card (while a request is pending) or a notice with an
 * apply button is rendered. Flows collected from the view model drive what is composed. The only
 * local state is showConfirm, which opens a confirmation dialog before the request is submitted.
 * PendingCard, NoticeCard and NoticeContent render parts of the page from that state, and
 * NoticeContent chooses between HTML and plain-text rendering.
 */
package com.solmelia.app.ui.profile

import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.AccountCancelStatusData
import com.solmelia.app.ui.auth.PrimaryButton
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogButton
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.dangerRed
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 注销账号页。
 * 每次进入（resume）即拉状态；已在审核中时渲染进度卡。
 */
@Composable
fun AccountCancelScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onPendingChanged: (Boolean) -> Unit,
    viewModel: AccountCancelViewModel = viewModel(),
) {
    // Collection is lifecycle-aware, so the flow is only collected while the screen is at least
    // started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val requiresLogin by viewModel.requiresLogin.collectAsStateWithLifecycle()
    // remember keeps the dialog flag across recompositions but not across configuration changes,
    // so a rotation closes an open dialog.
    var showConfirm by remember { mutableStateOf(false) }

    MessageHost(viewModel)

    // The status is reloaded on every resume, including the first entry and a return from the
    // background. The pause callback is empty because load leaves nothing to undo.
    LifecycleResumeEffect(Unit) { viewModel.load(); onPauseOrDispose { } }

    // Keyed on the flag, so onLogin fires once each time requiresLogin turns true, not on every
    // recomposition.
    LaunchedEffect(requiresLogin) { if (requiresLogin) onLogin() }
    // Keyed on the pending result, so the caller is told once on first composition and again each
    // time the pending state flips.
    LaunchedEffect(state.status.isPending()) { onPendingChanged(state.status.isPending()) }

    SubPageScaffold(title = "注销账号", onBack = onBack) { contentModifier ->
        if (state.loading) {
            AppPageLoading(contentModifier)
            return@SubPageScaffold
        }
        Column(
            contentModifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (state.status.isPending()) PendingCard(state.status)
            // The negative-balance warning is suppressed while a request is pending, because the
            // apply button is hidden then anyway.
            NoticeCard(
                notice = state.notice,
                showBalanceWarn = state.balanceNegative && !state.status.isPending(),
            )
            if (!state.status.isPending()) {
                // The applying check blocks a second submit if the button is tapped again before
                // the first request finishes.
                PrimaryButton(
                    text = "确认注销账号",
                    onClick = {
                        if (state.applying) return@PrimaryButton
                        if (state.balanceNegative) viewModel.applyCancel(onPendingChanged)
                        else showConfirm = true
                    },
                    enabled = state.canApply,
                    loading = state.applying,
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The dialog is composed outside the scaffold so it overlays the whole page.
    if (showConfirm) {
        AppDialog(
            title = "确认注销账号",
            onDismiss = { showConfirm = false },
            actions = {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    AppDialogButton(
                        text = "取消",
                        emphasized = true,
                        containerColor = Color(0xFFF5F5F5),
                        contentColor = subText,
                        onClick = { showConfirm = false },
                        modifier = Modifier.weight(1f),
                    )
                    // The dialog is closed before applyCancel is called. loading is fixed to false
                    // because the dialog is already gone once the request starts.
                    PrimaryButton(
                        text = "确认注销",
                        onClick = {
                            showConfirm = false
                            viewModel.applyCancel(onPendingChanged)
                        },
                        modifier = Modifier.weight(1f),
                        loading = false,
                    )
                }
            },
        ) {
            Text(
                text = "一旦提交，您的所有数据（包括个人资料、学惯信息、好友等）将被清除，且无法恢复。确定要注销账号吗？",
                color = subText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun PendingCard(data: AccountCancelStatusData) {
    // A null daysRemaining counts as 0, which hides the countdown line and picks the shorter
    // fallback text. With days = 5, both the fallback sentence and the extra line show "还剩 5 天".
    val days = data.daysRemaining ?: 0
    // 后端未返回说明文案时，按剩余天数拼接兜底文案
    val message = data.cancellationMessage?.takeIf { it.isNotBlank() }
        ?: if (days > 0) "您的账号已申请注销，距离正式注销还剩 $days 天。如需取消注销，请联系在线客服。"
        else "您的账号已申请注销。如需取消注销，请联系在线客服。"
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFFEF3C7))
            .padding(14.dp),
    ) {
        Text(
            text = "注销申请处理中",
            color = Color(0xFF92400E),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = message,
            color = Color(0xFF78350F),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 10.dp),
        )
        if (days > 0) {
            Text(
                text = "距离正式注销还剩 $days 天",
                color = Color(0xFFA16207),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // The effective time is shown as received, and only when it is present and not blank.
        data.cancellationEffectiveAt?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = "预计注销时间：$it",
                color = Color(0xFFA16207),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

@Composable
private fun NoticeCard(notice: String, showBalanceWarn: Boolean) {
    SectionCard(
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(14.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = "温馨提示",
                color = inkText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(12.dp))
            NoticeContent(notice = notice)
            if (showBalanceWarn) {
                Text(
                    text = "当前余额为负，无法申请注销",
                    color = dangerRed,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
    }
}

@Composable
private fun NoticeContent(notice: String) {
    // Trimming first means a notice of only whitespace counts as blank and shows the placeholder.
    val rawHtml = notice.trim()
    if (rawHtml.isBlank()) {
        Text(
            text = "暂无内容",
            color = subText,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    // The notice is treated as HTML when a "<" followed by a letter is later followed by any ">",
    // across lines and in any case. For example, "<p>a</p>" matches, while "a < b" does not,
    // because a space follows the "<".
    if (Regex("<[a-z][\\s\\S]*>", RegexOption.IGNORE_CASE).containsMatchIn(rawHtml)) {
        // The theme colour is converted to an ARGB int once, since TextView.setTextColor takes an
        // int.
        val color = subText.toArgb()
        // A platform TextView is used because Compose Text does not render HTML spans. The factory
        // runs once, and update re-applies the parsed HTML whenever rawHtml changes.
        AndroidView(
            factory = { ctx ->
                TextView(ctx).apply {
                    setTextColor(color)
                    textSize = 14f
                    includeFontPadding = false
                }
            },
            update = { tv ->
                tv.text = HtmlCompat.fromHtml(rawHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
            },
        )
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Plain text is split so that each non-blank trimmed line becomes its own Text, 8dp apart.
        // For example, "a\n\n  b" yields two items, "a" and "b".
        rawHtml.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach {
                Text(
                    text = it,
                    color = subText,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
    }
}
