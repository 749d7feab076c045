/*
 * Stateless Compose building blocks shared by the login, register and reset-password screens.
 * There is a gradient scaffold with a top bar and scrolling body, a white form card, labelled and
 * SMS-code text fields, a footer link row and an agreement checkbox line with clickable protocol
 * titles. Each one takes its values and callbacks from the calling screen, which keeps the state
 * in its view model.
 */
package com.solmelia.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.AppTopBar
import com.solmelia.app.ui.theme.appPageGradient
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.gradientTop
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.theme.surfaceWhite

/** 登录 / 注册 / 找回密码共用的页面骨架：渐变背景 + 顶栏 + 可滚动内容区。 */
@Composable
fun AuthScaffold(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appPageGradient()),
    ) {
        // Same bar colour as restoreAuthStatusBar, so both paths leave the auth pages looking alike.
        AppTopBar(title = title, onBack = onBack, statusBarColor = gradientTop)
        // weight(1f) gives the body the height left under the bar. imePadding comes before
        // verticalScroll so the keyboard shrinks the scroll viewport and focused fields can scroll
        // into view. The navigation-bar and content padding come after it, so they scroll with the
        // content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // content is not a ColumnScope lambda, but its children still sit in this Column and
            // get the 16dp spacing.
            content()
        }
    }
}

/** 白色圆角表单卡片，子项纵向等距排列。 */
@Composable
fun AuthFormCard(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the white fill takes the rounded shape. Padding comes last
    // so it only insets the children.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceWhite)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/** 带标题的输入框；password 为 true 时以密码键盘输入并隐藏明文。 */
@Composable
fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
) {
    // When password is true, the Password keyboard replaces any keyboardType the caller passed.
    AppTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = placeholder,
        label = label,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else keyboardType,
        ),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** 短信验证码输入框，右侧为发送按钮；发送中或倒计时未结束时不可点。 */
@Composable
fun CodeField(
    code: String,
    onCodeChange: (String) -> Unit,
    countdown: Int,
    sending: Boolean,
    onSend: () -> Unit,
) {
    // Sending needs both conditions: no request in flight and a countdown at zero or below. For
    // example, countdown 0 with sending false enables the button.
    val canSend = !sending && countdown <= 0
    AppTextField(
        value = code,
        onValueChange = onCodeChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = "请输入验证码",
        label = "验证码",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        trailingIcon = {
            Text(
                text = when {
                    // sending is checked first, so its label wins even while a countdown is still
                    // running. A countdown of 60 shows "60s".
                    sending -> "发送中..."
                    countdown > 0 -> "${countdown}s"
                    else -> "获取验证码"
                },
                color = if (canSend) brandBlue else mutedText,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .clickable(enabled = canSend, onClick = onSend)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            )
        },
    )
}

/** 表单底部的「提示语 + 操作链接」一行。 */
@Composable
fun AuthFooterPrompt(prompt: String, actionText: String, onAction: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = prompt, color = subText, style = MaterialTheme.typography.bodyMedium)
        // clickable comes before padding, so the padded area is part of the touch target.
        Text(
            text = actionText,
            color = brandBlue,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .clickable(onClick = onAction)
                .padding(horizontal = 4.dp, vertical = 4.dp),
        )
    }
}

/** 协议勾选行：用户协议、隐私协议、免责协议，点击书名号部分打开对应协议。 */
@Composable
fun AgreementRow(
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onOpenProtocol: (type: String, title: String) -> Unit,
) {
    val linkStyles = TextLinkStyles(style = SpanStyle(color = brandBlue))
    // Builds the intro text followed by the three titles in book-title marks. The separator goes
    // only between items (index above 0), so no separator leads or trails.
    val text = buildAnnotatedString {
        append("我已阅读并同意")
        listOf(
            "user" to "用户协议",
            "privacy" to "隐私协议",
            "disclaimer" to "免责协议",
        ).forEachIndexed { index, (type, title) ->
            if (index > 0) append("、")
            // Each title carries a clickable link annotation tagged with its type. Tapping it
            // calls onOpenProtocol(type, title) and does not toggle the checkbox, and the plain
            // text around it is not clickable.
            withLink(LinkAnnotation.Clickable(tag = type, styles = linkStyles) { onOpenProtocol(type, title) }) {
                append("《$title》")
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the checkbox itself changes agreed, through onAgreedChange.
        Checkbox(
            checked = agreed,
            onCheckedChange = onAgreedChange,
            colors = CheckboxDefaults.colors(checkedColor = brandBlue),
        )
        Text(text = text, color = subText, style = MaterialTheme.typography.bodySmall)
    }
}
