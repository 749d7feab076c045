/*
 * Provides the shared dialog pieces. AppDialog draws a white rounded card inside a Compose Dialog,
 * stacking a centred title, an optional subtitle, the message slot, the free content slot and the
 * actions slot in that fixed order. AppDialogActions fills the actions slot with an optional grey
 * cancel button and a coloured confirm button that share the row equally; both buttons are
 * AppDialogButton. AppDialogInfoLine is a label-value row with the label at the left edge and the
 * value at the right.
 */
package com.solmelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solmelia.app.ui.theme.InkText
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

/**
 * 应用统一弹框：标题、可选副标题、正文与底部操作区。
 *
 * dismissible 为 false 时，返回键与点击外部都不会触发 onDismiss。
 */
@Composable
fun AppDialog(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    width: Dp = 320.dp,
    dismissible: Boolean = true,
    message: (@Composable () -> Unit)? = null,
    actions: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Two layers guard dismissal. The DialogProperties flags stop back and outside taps from
    // raising the request, and the lambda drops any request that still arrives when dismissible is
    // false. usePlatformDefaultWidth = false removes the platform's default dialog width, so the
    // Surface's own padding and width cap decide the size.
    Dialog(
        onDismissRequest = { if (dismissible) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Padding comes before widthIn, so the 24dp side margins sit outside the cap. With the
        // default 320dp the visible card is at most 320dp wide, and on narrow screens it keeps at
        // least 24dp free on each side.
        Surface(
            modifier = modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = width),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            // This 20dp padding wraps everything, actions included, so callers add no outer
            // padding of their own.
            Column(Modifier.padding(horizontal = 20.dp, vertical = 20.dp)) {
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    color = inkText,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                // isNullOrBlank smart-casts subtitle to non-null inside the branch. A blank
                // subtitle adds nothing, not even its 6dp top padding.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        color = subText,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The spacers are emitted even when message and content are empty, so a dialog
                // with only a title and actions still has 14 + 18 = 32dp between them.
                Spacer(Modifier.height(14.dp))
                // message is nullable, while content defaults to an empty lambda; when both are
                // given, message is drawn above content.
                message?.invoke()
                content()
                Spacer(Modifier.height(18.dp))
                actions()
            }
        }
    }
}

/**
 * 弹框底部按钮行：可选的取消按钮（dismissText 为 null 时隐藏）与确认按钮。
 */
@Composable
fun AppDialogActions(
    confirmText: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    confirmEnabled: Boolean = true,
    confirmColor: Color = brandBlue,
    dismissText: String? = "取消",
    onDismiss: (() -> Unit)? = null,
    dismissEnabled: Boolean = true,
) {
    // Both buttons use weight(1f). With a cancel button, each takes half the row minus the 12dp
    // gap; with dismissText null, the confirm button fills the whole row.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only dismissText controls visibility. With a null onDismiss the button is still shown,
        // and tapping it calls nothing.
        if (dismissText != null) {
            // The grey fill and subText colour set it apart from the confirm button; its tap calls
            // onDismiss only when one was given.
            AppDialogButton(
                text = dismissText,
                emphasized = false,
                containerColor = Color(0xFFF5F5F5),
                contentColor = subText,
                onClick = { onDismiss?.invoke() },
                modifier = Modifier.weight(1f),
                enabled = dismissEnabled,
            )
        }
        AppDialogButton(
            text = confirmText,
            emphasized = true,
            containerColor = confirmColor,
            contentColor = Color.White,
            onClick = onConfirm,
            modifier = Modifier.weight(1f),
            enabled = confirmEnabled,
        )
    }
}

/** 弹框内的圆角按钮；emphasized 时文字加粗。 */
@Composable
fun AppDialogButton(
    text: String,
    emphasized: Boolean,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The modifier order matters. heightIn keeps the button at least 40dp tall, and alpha dims the
    // whole button to half when disabled. Clip with a 999dp radius makes a pill shape before the
    // background is drawn. clickable sits inside the clip, so the ripple stays inside the pill.
    // Padding comes last, so the tappable area includes it. maxLines = 1 keeps the label on one
    // line and cuts off longer text.
    Text(
        text = text,
        modifier = modifier
            .heightIn(min = 40.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(999.dp))
            .background(containerColor)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = contentColor,
        fontWeight = if (emphasized) FontWeight.Medium else FontWeight.Normal,
        textAlign = TextAlign.Center,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** 弹框内的“标签：数值”信息行。 */
@Composable
fun AppDialogInfoLine(
    rowLabel: String,
    rowValue: String,
    valueColor: Color = InkText,
    valueFontWeight: FontWeight = FontWeight.Normal,
) {
    // SpaceBetween pins the label to the left and the value to the right; neither Text has a
    // weight, so both keep their natural widths.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(rowLabel, color = subText, style = MaterialTheme.typography.bodyMedium)
        Text(rowValue, color = valueColor, fontWeight = valueFontWeight, style = MaterialTheme.typography.bodyMedium)
    }
}
