/*
 * Shows a consent dialog that can't be closed by tapping outside, with two tappable agreement
 * links in its body, and hands the agree and decline choices to the caller's callbacks. Tapping a
 * link reads its "protocol" annotation and fetches that agreement's text in a coroutine from
 * ServiceLocator.agreementRepository. The result is stored in local state; non-null state opens a
 * ProtocolDialog, and closing that dialog resets the state to null.
 */
package com.solmelia.app.ui.privacy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.auth.ProtocolContent
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.ProtocolDialog
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

import kotlinx.coroutines.launch

@Composable
fun PrivacyConsentDialog(onAgree: () -> Unit, onDecline: () -> Unit) {
    // Null means no agreement viewer is open; it is set only once a fetch finishes, so a slow
    // fetch opens the viewer late.
    var protocol by remember { mutableStateOf<ProtocolContent?>(null) }
    val scope = rememberCoroutineScope()
    val bodyStyle = MaterialTheme.typography.bodyMedium
    val linkStyle = SpanStyle(color = brandBlue, fontWeight = FontWeight.SemiBold)
    val text = buildAnnotatedString {
        append("欢迎使用云电脑之家！在使用前，请您仔细阅读并充分理解")
        // The annotation item is "type|title": the type goes to the repository and the title to
        // the viewer; the range covers only the link text up to pop().
        pushStringAnnotation("protocol", "user|用户协议")
        withStyle(linkStyle) { append("《用户协议》") }
        pop()
        append("和")
        pushStringAnnotation("protocol", "privacy|隐私政策")
        withStyle(linkStyle) { append("《隐私政策》") }
        pop()
        append("。我们将依据上述协议与政策收集、使用相关信息，以向您提供核心服务。")
    }
    // onDismiss is empty and dismissible is false, so the user must pick one of the two actions.
    AppDialog(
        title = "服务协议与隐私保护",
        onDismiss = {},
        subtitle = "请阅读并同意以下协议后继续使用",
        width = 280.dp,
        dismissible = false,
        actions = {
            AppDialogActions(
                confirmText = "同意并使用", onConfirm = onAgree,
                dismissText = "不同意并退出", onDismiss = onDecline,
                confirmColor = brandBlue
            )
        }
    ) {
        ClickableText(
            text = text,
            style = bodyStyle.copy(color = inkText),
            onClick = { offset ->
                text.getStringAnnotations("protocol", offset, offset).firstOrNull()?.let { ann ->
                    val parts = ann.item.split("|", limit = 2)
                    val type = parts[0]
                    // With limit 2, "privacy|隐私政策" yields type "privacy" and that title; an item
                    // without "|" uses its whole text for both.
                    val title = parts.getOrElse(1) { parts[0] }
                    scope.launch {
                        // Any exception from getContent becomes the fallback message, so the
                        // viewer still opens.
                        val raw = runCatching { ServiceLocator.agreementRepository.getContent(type) }
                            .getOrDefault("加载失败，请稍后再试")
                        // A blank response is replaced so the viewer never shows an empty body.
                        protocol = ProtocolContent(title, raw.ifBlank { "暂无内容" })
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            "您可在「我的 - 关于我们」中随时查阅上述协议。",
            style = MaterialTheme.typography.bodySmall,
            color = subText, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        )
    }
    // Shown while protocol is non-null; its dismiss clears the state, leaving the consent dialog
    // open.
    protocol?.let { p ->
        ProtocolDialog(title = p.title, content = p.content, onDismiss = { protocol = null })
    }
}
