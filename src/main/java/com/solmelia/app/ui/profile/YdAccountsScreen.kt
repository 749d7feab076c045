/*
 * Shows the user's cloud computer accounts from YdAccountsViewModel, lets them copy login
 * credentials, and creates new accounts through a dialog. YdAccountsScreen wraps the tab content
 * in a sub-page scaffold, and the tab content reads the model's state flow. That state drives the
 * list, the refresh and first-load flags, the submitting flag and a separate progress dialog.
 * Whether the create dialog is open is held locally in the composable, not in the model. The
 * dialog checks the optional mobile and mail input and then hands them to model.create, whose
 * callback closes it.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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

import com.solmelia.app.data.remote.dto.YdAccount
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.RefreshableList
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.components.copyToClipboard
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.theme.BrandBlue
import com.solmelia.app.ui.theme.InkText
import com.solmelia.app.ui.theme.SubText
import com.solmelia.app.ui.util.isValidEmail

/**
 * The scaffold supplies the content modifier, and the same model instance is passed down so the
 * tab content does not get a view model of its own.
 */
@Composable
fun YdAccountsScreen(
    onBack: () -> Unit,
    model: YdAccountsViewModel = viewModel(),
) {
    SubPageScaffold(title = "移动云账号", onBack = onBack) { modifier ->
        YdAccountsTabContent(modifier, model)
    }
}

@Composable
fun YdAccountsTabContent(modifier: Modifier = Modifier, model: YdAccountsViewModel = viewModel()) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the UI
    // recomposes from the latest state when it returns to the foreground.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    MessageHost(model)
    // Kept with remember rather than rememberSaveable, so an open create dialog is not restored
    // after a configuration change.
    var showCreate by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        // Modifier.weight(1f) gives the list all height left over by the button, which keeps the
        // create button pinned at the bottom. The key uses the account id and falls back to
        // hashCode when id is null, so accounts without an id still get a key.
        RefreshableList(
            state.list,
            state.refreshing,
            model::refresh,
            false,
            {},
            "暂无移动云账号，请点击下方按钮创建",
            state.initialLoading,
            Modifier.weight(1f),
            key = { it.id ?: it.hashCode() },
        ) { acc ->
            YdAccountCard(acc) { context.copyToClipboard(it) }
        }
        // A 999.dp corner radius is larger than half the button height, so the button is drawn as
        // a pill.
        Button(
            onClick = { showCreate = true },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
        ) {
            Icon(Icons.Filled.Add, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("创建移动云电脑账号")
        }
    }
    // Dismiss requests are ignored while a submission is running. Confirming does not close the
    // dialog directly; it stays open until the model invokes the callback passed to create.
    if (showCreate) {
        CreateAccountDialog(
            submitting = state.submitting,
            onDismiss = { if (!state.submitting) showCreate = false },
            onConfirm = { mobile, mail ->
                model.create(mobile, mail) { showCreate = false }
            },
        )
    }
    // Driven entirely by model state and independent of showCreate, so it can stay visible after
    // the create dialog closes until closeProgress is called.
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
 * The two credential rows are always shown, with "--" when the value is null. The other fields
 * appear only when they are non-null and not blank, and a non-blank errorMsg is shown last, in red
 * with a failure prefix.
 */
@Composable
private fun YdAccountCard(account: YdAccount, onCopy: (String?) -> Unit) {
    SectionCard {
        Column {
            CopyRow("登录账号", account.userName, onCopy)
            CopyRow("登录密码", account.password, onCopy)
            account.mobile?.takeIf { it.isNotBlank() }?.let {
                InfoRow("手机号", it)
            }
            account.mail?.takeIf { it.isNotBlank() }?.let {
                InfoRow("邮箱", it)
            }
            account.description?.takeIf { it.isNotBlank() }?.let {
                InfoRow("备注", it)
            }
            account.createTimeText?.takeIf { it.isNotBlank() }?.let {
                InfoRow("创建时间", it)
            }
            account.errorMsg?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = "失败：$it",
                    color = Color(0xFFDC2626),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

/**
 * The weighted column takes the width left over by the copy button, which keeps the button at the
 * row's end. The raw value, including null, is passed to onCopy, which leaves null handling to the
 * caller.
 */
@Composable
private fun CopyRow(label: String, value: String?, onCopy: (String?) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = SubText, style = MaterialTheme.typography.bodySmall)
            Text(
                value ?: "--",
                color = InkText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
            )
        }
        TextButton(onClick = { onCopy(value) }) {
            Icon(Icons.Filled.ContentCopy, contentDescription = null)
            Text("复制")
        }
    }
}

/**
 * Top alignment keeps the label level with the first line of a value that wraps onto several
 * lines.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = SubText, style = MaterialTheme.typography.bodySmall)
        Text(value, color = InkText, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The field values live in remember inside the dialog. Because the dialog leaves the composition
 * when showCreate becomes false, each opening starts with empty fields.
 */
@Composable
private fun CreateAccountDialog(
    submitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (mobile: String, mail: String) -> Unit,
) {
    val context = LocalContext.current
    var mobile by remember { mutableStateOf("") }
    var mail by remember { mutableStateOf("") }
    AppDialog(
        title = "创建移动云电脑账号",
        onDismiss = onDismiss,
        dismissible = !submitting,
        actions = {
            AppDialogActions(
                confirmText = if (submitting) "提交中…" else "确认",
                confirmEnabled = !submitting,
                onConfirm = {
                    val mobileErr = mobile.isNotBlank() && !mobile.matches(Regex("^1\\d{10}$"))
                    val mailErr = mail.isNotBlank() && !isValidEmail(mail)
                    when {
                        // Blank fields pass. A non-blank mobile must be 1 followed by exactly ten
                        // digits, so a value starting with 2 or a ten-digit value is rejected. The
                        // mobile check runs first, so when both fields are wrong only the mobile
                        // toast appears.
                        mobileErr -> context.toast("请输入正确的手机号")
                        mailErr -> context.toast("请输入正确的邮箱")
                        else -> onConfirm(mobile, mail)
                    }
                },
                dismissText = "取消",
                onDismiss = onDismiss,
                dismissEnabled = !submitting,
            )
        },
    ) {
        Text("手机号与邮箱均为选填", color = SubText, style = MaterialTheme.typography.bodySmall)
        // Filtering happens on every edit, so a pasted "12-345" becomes "12345", and extra digits
        // beyond the eleventh are dropped.
        AppTextField(
            value = mobile,
            // digits only, at most 11
            onValueChange = { mobile = it.filter { ch -> ch.isDigit() }.take(11) },
            label = "手机号（选填）",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        )
        // Mail is stored exactly as typed and is only checked by isValidEmail when confirming.
        AppTextField(
            value = mail,
            onValueChange = { mail = it },
            label = "邮箱（选填）",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
    }
}
