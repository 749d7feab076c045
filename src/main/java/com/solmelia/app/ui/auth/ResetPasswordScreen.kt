/*
 * Compose screen for resetting a password with a phone number and verification code: it collects
 * the view model's form state and done flag, forwards each field edit and the send-code and reset
 * clicks to the view model, and goes back shortly after done turns true.
 */
package com.solmelia.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.ui.components.MessageHost
import kotlinx.coroutines.delay

@Composable
fun ResetPasswordScreen(
    onBack: () -> Unit,
    viewModel: ResetPasswordViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val done by viewModel.done.collectAsStateWithLifecycle()

    MessageHost(viewModel)
    // Keyed on done, so the effect restarts whenever done changes; only true waits 800 ms before
    // onBack, and leaving the composition during that delay cancels it.
    LaunchedEffect(done) { if (done) { delay(800); onBack() } }

    AuthScaffold(title = "找回密码", onBack = onBack) {
        AuthFormCard {
            LabeledField("手机号", state.mobile, viewModel::onMobile, "请输入手机号", KeyboardType.Number)
            CodeField(state.code, viewModel::onCode, state.countdown, state.sending, viewModel::sendCode)
            LabeledField("新密码", state.password, viewModel::onPassword, "请输入新密码（至少6位）", password = true)
            LabeledField("确认新密码", state.confirm, viewModel::onConfirm, "请再次输入新密码", password = true)
            PrimaryButton(
                text = if (state.loading) "重置中..." else "重置密码",
                loading = state.loading,
                onClick = viewModel::reset,
            )
            AuthFooterPrompt("想起密码了？", "去登录", onBack)
        }
    }
}
