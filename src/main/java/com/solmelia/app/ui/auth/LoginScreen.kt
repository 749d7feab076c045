/*
 * Login screen driven by three LoginViewModel flows: the form state, the protocol being viewed and
 * a logged-in flag. When that flag turns true, onLoginSuccess runs. The form sends every edit and
 * click back to the view model. The one-click and WeChat buttons appear only when the state flags
 * allow them. A lifecycle observer and a window-focus listener tell the view model about resume
 * and pause, and they reapply the auth status bar when the screen comes back from the WeChat or
 * one-click pages. Dialogs for protocols and an unbound WeChat account show whenever their state
 * is non-null.
 */
package com.solmelia.app.ui.auth

import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.R
import com.solmelia.app.auth.OneClickLoginNavigation
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.ProtocolDialog
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.restoreAuthStatusBar
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.util.findActivity

/**
 * 登录页：手机号 + 密码登录，按配置展示本机号码一键登录与微信登录入口。
 * loggedIn 变为 true 后回调 [onLoginSuccess]。
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onNavigateRegister: () -> Unit,
    onNavigateResetPassword: () -> Unit,
    onBack: () -> Unit,
    viewModel: LoginViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val protocol by viewModel.protocol.collectAsStateWithLifecycle()
    val loggedIn by viewModel.loggedIn.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on context, so findActivity walks the context chain once per context. The result can
    // be null, and every use below is null-safe.
    val activity = remember(context) { context.findActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current

    MessageHost(viewModel)
    // Keyed on loggedIn, the effect runs on each change but only calls back when the value is
    // true.
    LaunchedEffect(loggedIn) { if (loggedIn) onLoginSuccess() }

    // ON_RESUME arms the WeChat cancel watchdog and restores the auth status bar; ON_PAUSE drops
    // the watchdog. Regaining window focus (the WeChat or one-click page closing) restores the bar.
    DisposableEffect(lifecycleOwner, activity) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    viewModel.onLoginScreenResumed()
                    activity?.restoreAuthStatusBar()
                }
                Lifecycle.Event.ON_PAUSE -> viewModel.onLoginScreenPaused()
                else -> Unit
            }
        }
        val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus) activity?.restoreAuthStatusBar()
        }
        // The effect is keyed on lifecycleOwner and activity, so a change to either registers both
        // listeners again. Without an activity the focus listener is never attached.
        lifecycleOwner.lifecycle.addObserver(observer)
        activity?.window?.decorView?.viewTreeObserver?.addOnWindowFocusChangeListener(focusListener)
        // The returned WindowFocusDisposable is this effect's dispose result and receives both
        // registrations.
        WindowFocusDisposable(lifecycleOwner, observer, activity, focusListener)
    }

    AuthScaffold(title = "登录", onBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(16.dp)),
            )
            Text(
                text = "欢迎登录",
                color = inkText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        AuthFormCard {
            // The mobile field uses a numeric keyboard. The password field passes password = true,
            // so its text is masked.
            LabeledField("手机号", state.mobile, viewModel::onMobile, "请输入手机号", KeyboardType.Number)
            LabeledField("密码", state.password, viewModel::onPassword, "请输入密码", password = true)
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                Text(
                    text = "忘记密码？",
                    color = brandBlue,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.clickable(onClick = onNavigateResetPassword),
                )
            }
            // Login is disabled while state.loading is true because PrimaryButton turns enabled
            // off when loading.
            PrimaryButton(
                text = if (state.loading) "登录中..." else "登录",
                loading = state.loading,
                onClick = viewModel::login,
            )
            // showProtocol takes the (type, title) pair that AgreementRow passes for the tapped
            // title.
            AgreementRow(state.agreed, viewModel::onAgreed, viewModel::showProtocol)
            AuthFooterPrompt("还没有账号？", "立即注册", onNavigateRegister)
        }

        // Hidden once the one-click page asked to switch to password login.
        if (state.oneClickLoginVisible && !OneClickLoginNavigation.shouldPreferPasswordLogin()) {
            AltLoginButton(
                text = "本机号码一键登录",
                loading = state.oneClickLoading,
                onClick = { (activity as? ComponentActivity)?.let(viewModel::oneClickLogin) },
            )
        }
        if (state.wxLoginVisible) {
            // wechatLogin receives the activity even when it is null, and the view model handles
            // that case.
            AltLoginButton(
                text = "微信登录",
                loading = state.wxLoading,
                iconRes = R.drawable.ic_pay_wechat,
                onClick = { viewModel.wechatLogin(activity) },
            )
        }
    }

    // The protocol dialog appears while protocol is non-null, and dismissProtocol closes it.
    protocol?.let { p -> ProtocolDialog(p.title, p.content, viewModel::dismissProtocol) }

    // This dialog offers two ways out. The confirm button switches to password login. The dismiss
    // button clears the prompt first and then navigates to register.
    state.wxBindMessage?.let { message ->
        AppDialog(
            title = "微信未绑定",
            onDismiss = viewModel::dismissWxBindPrompt,
            actions = {
                AppDialogActions(
                    confirmText = "账号密码登录",
                    onConfirm = viewModel::usePasswordForWxBind,
                    dismissText = "去注册",
                    onDismiss = {
                        viewModel.dismissWxBindPrompt()
                        onNavigateRegister()
                    },
                )
            },
        ) {
            Text(text = message, color = subText, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 其他登录方式按钮；进行中时以加载图标代替文字。 */
@Composable
private fun AltLoginButton(
    text: String,
    loading: Boolean,
    onClick: () -> Unit,
    iconRes: Int? = null,
) {
    // Disabling the button while loading blocks repeated taps. The spinner replaces both the icon
    // and the label.
    OutlinedButton(
        onClick = onClick,
        enabled = !loading,
        shape = RoundedCornerShape(24.dp),
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
    ) {
        if (loading) {
            AppLoadingIndicator()
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                iconRes?.let {
                    Image(painter = painterResource(it), contentDescription = null, modifier = Modifier.size(20.dp))
                }
                Text(text = text, color = inkText, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
