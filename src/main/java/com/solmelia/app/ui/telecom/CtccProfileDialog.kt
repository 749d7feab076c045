/*
 * Shows a dialog that collects an account and an email, checks them on save, and hands the trimmed
 * pair to onConfirm. The account field is filtered as the user types, while the email field is
 * only trimmed and validated at save time. On a failed check, a toast is shown and the dialog
 * stays open. While submitting is true, the dialog cannot be dismissed, both buttons are disabled,
 * and the confirm label changes.
 */
package com.solmelia.app.ui.telecom

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.theme.SubText
import com.solmelia.app.ui.util.isValidEmail
import com.solmelia.app.ui.util.isValidCtccAccount

@Composable
fun CtccProfileDialog(
    initialAccount: String = "",
    initialEmail: String = "",
    submitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (account: String, email: String) -> Unit,
) {
    val context = LocalContext.current
    // Keying remember on the initial value resets any typed text whenever the caller passes a new
    // initialAccount; the same holds for email below.
    var account by remember(initialAccount) { mutableStateOf(initialAccount) }
    var email by remember(initialEmail) { mutableStateOf(initialEmail) }
    AppDialog(
        title = "完善天翼资料",
        onDismiss = onDismiss,
        dismissible = !submitting,
        actions = {
            AppDialogActions(
                confirmText = if (submitting) "保存中…" else "保存",
                onConfirm = {
                    val trimmedAccount = account.trim()
                    val trimmedEmail = email.trim()
                    when {
                        // Account is checked first, so at most one toast appears per press, and an
                        // invalid email is reported only once the account passes.
                        !isValidCtccAccount(trimmedAccount) -> context.toast("天翼账号需为 6-24 位字母或数字")
                        !isValidEmail(trimmedEmail) -> context.toast("请输入正确的邮箱")
                        else -> onConfirm(trimmedAccount, trimmedEmail)
                    }
                },
                dismissText = "取消",
                onDismiss = onDismiss,
                confirmEnabled = !submitting,
                dismissEnabled = !submitting,
            )
        },
    ) {
        Text(
            text = "开通天翼云电脑前需绑定天翼账号与邮箱，请填写后保存。",
            style = MaterialTheme.typography.bodySmall,
            color = SubText,
        )
        // The filter keeps any Unicode letter or digit and never enforces a minimum length, so
        // "ab-c 12" becomes "abc12"; the length rule is left to the check at save.
        AppTextField(
            value = account,
            // Keep only letters and digits, at most 24 characters
            onValueChange = { account = it.filter { ch -> ch.isLetterOrDigit() }.take(24) },
            label = "天翼账号",
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            singleLine = true,
        )
        // Spaces typed here are kept in state and removed only by the trim on save.
        AppTextField(
            value = email,
            onValueChange = { email = it },
            label = "邮箱",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
    }
}
