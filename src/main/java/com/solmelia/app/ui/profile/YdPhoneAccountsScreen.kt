/*
 * Shows the account list for the mobile cloud phone feature and lets the user create a new account
 * by email. Everything shown comes from the ViewModel's state flow: the list, the loading flags,
 * the submitting flag and the progress dialog fields. Whether the create dialog is open is held
 * locally in the composable. Confirming the dialog checks the email first and only then calls the
 * ViewModel's create. The callback passed to create closes the dialog. The progress dialog appears
 * whenever the state asks for it and is closed through the ViewModel.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.solmelia.app.data.remote.dto.YdPhoneAccount
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.RefreshableList
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.theme.BrandBlue
import com.solmelia.app.ui.theme.InkText
import com.solmelia.app.ui.theme.SubText
import com.solmelia.app.ui.util.isValidEmail

/**
 * 移动云手机账号子页：独立 ViewModel。
 */
@Composable
fun YdPhoneAccountsScreen(
    onBack: () -> Unit,
    viewModel: YdPhoneAccountsViewModel = viewModel()
) {
    // The scaffold passes its content modifier to the tab content, so the same content can also be
    // used without the scaffold.
    SubPageScaffold(title = "移动云手机账号", onBack = onBack) { modifier ->
        YdPhoneAccountsTabContent(modifier = modifier, viewModel = viewModel)
    }
}

@Composable
fun YdPhoneAccountsTabContent(
    modifier: Modifier = Modifier,
    viewModel: YdPhoneAccountsViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so the state is not read while the
    // screen is not visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    MessageHost(viewModel)

    // This uses remember rather than rememberSaveable, so an open create dialog is not restored
    // after a configuration change.
    var showCreate by remember { mutableStateOf(false) }

    Column(modifier) {
        // The list takes weight 1, so it fills the space left above the button and the button
        // stays at the bottom. Paging is off: hasMore is false and onLoadMore does nothing. Items
        // are keyed by id, or by the account's hashCode when id is null.
        RefreshableList(
            items = state.list,
            isRefreshing = state.refreshing,
            onRefresh = remember(viewModel) { viewModel::refresh },
            hasMore = false,
            onLoadMore = {},
            emptyText = "暂无移动云手机账号，请点击下方按钮创建",
            isInitialLoading = state.initialLoading,
            modifier = Modifier.weight(1f),
            key = { it.id ?: it.hashCode() },
            itemContent = { account -> YdPhoneAccountCard(account = account) }
        )
        Button(
            onClick = { showCreate = true },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BrandBlue
            )
        ) {
            Icon(Icons.Default.Add, contentDescription = null)
            Text("  创建移动云手机账号", fontWeight = FontWeight.SemiBold)
        }
    }

    if (showCreate) {
        CreateYdPhoneAccountDialog(
            submitting = state.submitting,
            onDismiss = { if (!state.submitting) showCreate = false },
            onConfirm = { email ->
                when {
                    // The email is already trimmed here. An invalid address only shows a toast and
                    // leaves the dialog open. A valid one calls create, and the dialog closes only
                    // when create invokes the callback.
                    !isValidEmail(email) -> context.toast("请输入正确的邮箱")
                    else -> viewModel.create(email) { showCreate = false }
                }
            }
        )
    }

    if (state.showProgress) {
        // Status, title, description and percent are all passed straight from state. This
        // composable computes none of them.
        ProfileCreateProgressDialog(
            status = state.progressStatus,
            title = state.progressTitle,
            description = state.progressDesc,
            progressPercent = state.progressPercent,
            onDismiss = remember(viewModel) { viewModel::closeProgress }
        )
    }
}

@Composable
private fun YdPhoneAccountCard(account: YdPhoneAccount) {
    SectionCard {
        Column {
            // Null fields show a dash, so each row keeps the same layout.
            YdPhoneInfoRow("姓名", account.name ?: "—")
            YdPhoneInfoRow("用户账号", account.userAccount ?: "—")
            YdPhoneInfoRow("邮箱", account.email ?: "—")
            // The creation time row is left out when the value is null or blank, so a value like "
            // " hides the row.
            account.createTimeText?.takeIf { it.isNotBlank() }?.let { YdPhoneInfoRow("创建时间", it) }
            // Any non-null failText, even an empty one, adds a red error line under the rows.
            account.failText?.let {
                Text(
                    text = "错误原因：$it",
                    color = Color(0xFFDC2626),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    }
}

@Composable
private fun YdPhoneInfoRow(label: String, value: String) {
    // SpaceBetween puts the label on the left and the value on the right. Top alignment keeps them
    // aligned when the value wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = SubText,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = value,
            color = InkText,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun CreateYdPhoneAccountDialog(
    submitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (email: String) -> Unit
) {
    // The field starts empty each time the dialog opens, because the dialog leaves composition
    // whenever showCreate is false.
    var email by remember { mutableStateOf("") }
    // Making the dialog non-dismissible and disabling both buttons while submitting blocks every
    // way of closing it until the request ends.
    AppDialog(
        title = "创建移动云手机账号",
        onDismiss = onDismiss,
        dismissible = !submitting,
        actions = {
            AppDialogActions(
                confirmText = if (submitting) "提交中…" else "确认",
                onConfirm = { onConfirm(email.trim()) },
                dismissText = "取消",
                onDismiss = onDismiss,
                confirmEnabled = !submitting,
                dismissEnabled = !submitting
            )
        }
    ) {
        Text(
            "姓名由系统自动生成，提交后将自动刷新列表查看创建结果。",
            color = SubText,
            style = MaterialTheme.typography.bodySmall
        )
        AppTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            label = "邮箱（必填）",
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
    }
}
