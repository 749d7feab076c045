/*
 * Renders the profile tab for the user's cloud account by observing TyAccountsViewModel state. At
 * most one account card is shown in a pull-to-refresh list, and a create button appears only while
 * the account list is empty. The create dialog validates the typed email locally and hands the
 * trimmed value to model.create, whose completion callback closes the dialog. A separate progress
 * dialog is driven entirely by the state's progress fields, and the card's copy and sync actions
 * go to the clipboard helper and model.syncAccounts.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.TyAccount
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.RefreshableList
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.copyToClipboard
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.util.isValidEmail

/**
 * Only showCreate is local UI state, kept across recompositions by remember. Everything else comes
 * from the view model's state flow, which is collected with lifecycle awareness so collection
 * pauses while the screen is not at least started.
 */
@Composable
fun TyAccountsTabContent(
    modifier: Modifier = Modifier,
    model: TyAccountsViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    MessageHost(model)
    var showCreate by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        // Only the first account is shown
        val items = state.list.firstOrNull()?.let { listOf(it) } ?: emptyList()
        // Keys fall back from id to email to the item's hashCode, so an account with neither field
        // still gets a key. Paging is switched off with hasMore false and a no-op onLoadMore
        // because the list never holds more than one item. weight(1f) lets the list fill the
        // column space above the create button.
        RefreshableList(
            items = items,
            key = { it.id ?: it.email ?: it.hashCode() },
            isInitialLoading = state.initialLoading,
            isRefreshing = state.refreshing,
            onRefresh = model::refresh,
            hasMore = false,
            onLoadMore = {},
            emptyText = "暂无天翼云账号，请点击下方按钮创建",
            modifier = Modifier.weight(1f),
        ) { acc ->
            TyAccountCard(
                account = acc,
                syncing = state.syncing,
                onCopy = { ctx.copyToClipboard(it) },
                onSync = model::syncAccounts,
            )
        }

        // This tests the full list rather than the trimmed items, so once any account exists,
        // creation is no longer offered.
        if (state.list.isEmpty()) {
            Button(
                onClick = { showCreate = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
            ) {
                Text("创建天翼云账号")
            }
        }
    }

    // Dismiss requests are ignored while a submission is running. showCreate is reset only inside
    // the callback passed to model.create, so the dialog stays open until the model invokes that
    // callback.
    if (showCreate) {
        CreateTyAccountDialog(
            submitting = state.submitting,
            onDismiss = { if (!state.submitting) showCreate = false },
            onConfirm = { email -> model.create(email) { showCreate = false } },
        )
    }

    // The view model owns visibility of the progress dialog, not local state. Dismissing calls
    // closeProgress so the model can clear showProgress.
    if (state.showProgress) {
        ProfileCreateProgressDialog(
            status = state.progressStatus,
            title = state.progressTitle,
            description = state.progressDesc,
            progressPercent = state.progressPercent,
            onDismiss = model::closeProgress,
        )
    }
}

/**
 * A null email or creation time is shown as a dash. The sync button is disabled and relabelled
 * while syncing is true, which prevents overlapping sync calls from this card.
 */
@Composable
private fun TyAccountCard(
    account: TyAccount,
    syncing: Boolean,
    onCopy: (String?) -> Unit,
    onSync: () -> Unit,
) {
    SectionCard {
        Column {
            TyCopyRow(label = "登录账号", value = account.userAccount, onCopy = onCopy)
            TyInfoRow(label = "邮箱", value = account.email ?: "—")
            TyInfoRow(label = "创建时间", value = account.createTimeText ?: "—")
            Text(
                "请前往您填写的邮箱进行激活天翼云账号。",
                color = Color(0xFFDC2626),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
            Button(
                onClick = onSync,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                enabled = !syncing,
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
            ) {
                Text(if (syncing) "同步中…" else "同步账号")
            }
        }
    }
}

/**
 * The label and value column takes the remaining width, which keeps the copy button at the right
 * edge. Copy is disabled for a null or blank value, so onCopy only fires with non-blank text even
 * though its parameter is nullable.
 */
@Composable
private fun TyCopyRow(label: String, value: String?, onCopy: (String?) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = subText)
            Text(value ?: "—", style = MaterialTheme.typography.titleMedium, color = inkText, fontWeight = FontWeight.Medium)
        }
        TextButton(onClick = { onCopy(value) }, enabled = !value.isNullOrBlank()) {
            Text("复制")
        }
    }
}

/**
 * Read-only pair pushed to opposite edges; the caller must supply any fallback because value is
 * non-null.
 */
@Composable
private fun TyInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = subText)
        Text(value, style = MaterialTheme.typography.bodyMedium, color = inkText)
    }
}

/**
 * The email draft is remembered inside the dialog, so it starts empty again each time the dialog
 * leaves composition and returns.
 */
@Composable
private fun CreateTyAccountDialog(
    submitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val ctx = LocalContext.current
    var email by remember { mutableStateOf("") }
    // dismissible is tied to !submitting, matching the disabled confirm and cancel buttons, so the
    // dialog cannot be closed or resubmitted mid-request.
    AppDialog(
        title = "创建天翼云账号",
        onDismiss = onDismiss,
        dismissible = !submitting,
        actions = {
            AppDialogActions(
                confirmText = if (submitting) "提交中…" else "确认",
                onConfirm = {
                    val trimmed = email.trim()
                    when {
                        trimmed.isBlank() -> ctx.toast("请填写邮箱")
                        !isValidEmail(trimmed) -> ctx.toast("邮箱格式无效")
                        else -> onConfirm(trimmed)
                    }
                },
                confirmEnabled = !submitting,
                dismissText = "取消",
                onDismiss = onDismiss,
                dismissEnabled = !submitting,
            )
        },
    ) {
        Text(
            "邮件激活后可使用。提交后请稍候，系统将自动刷新创建结果。",
            color = subText,
            style = MaterialTheme.typography.bodySmall,
        )
        // KeyboardType.Email only picks the soft keyboard layout; it does not restrict or validate
        // what is typed.
        AppTextField(
            value = email,
            onValueChange = { email = it },
            label = "邮箱（必填）",
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        )
    }
}
