/*
 * Renders the registration form as a composable driven by RegisterViewModel. Field edits, code
 * sending, agreement toggling and submission go to its handlers, and the screen redraws from the
 * state, protocol and done flows it collects. Once done turns true the screen leaves through
 * onBack, and a protocol dialog covers the form while one is set.
 */
package com.solmelia.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.ProtocolDialog
import kotlinx.coroutines.delay

@Composable
fun RegisterScreen(onBack: () -> Unit, viewModel: RegisterViewModel = viewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val protocol by viewModel.protocol.collectAsStateWithLifecycle()
    // The effect below is keyed on done, so it restarts whenever done changes. The delay therefore
    // begins only when done turns true, and it is cancelled if the screen leaves composition
    // first.
    val done by viewModel.done.collectAsStateWithLifecycle()
    MessageHost(viewModel)
    // Go back shortly after registration has finished
    LaunchedEffect(done) { if (done) { delay(600); onBack() } }

    AuthScaffold(title = "用户注册", onBack = onBack) {
        AuthFormCard {
            LabeledField("手机号", state.mobile, viewModel::onMobile, "请输入手机号", KeyboardType.Number)
            CodeField(state.code, viewModel::onCode, state.countdown, state.sending, viewModel::sendCode)
            LabeledField("密码", state.password, viewModel::onPassword, "请输入密码（至少6位）", password = true)
            LabeledField("确认密码", state.confirm, viewModel::onConfirm, "请再次输入密码", password = true)
            PrimaryButton(if (state.loading) "注册中..." else "注册", state.loading, viewModel::register, enabled = state.registerEnabled)
            AuthFooterPrompt("已有账号？", "立即登录", onBack)
            AgreementRow(state.agreed, viewModel::onAgreed, viewModel::showProtocol)
        }
    }

    // This dialog is shown only while protocol is non-null, and closing it calls back into the
    // view model.
    protocol?.let { p -> ProtocolDialog(p.title, p.content, viewModel::dismissProtocol) }
}
