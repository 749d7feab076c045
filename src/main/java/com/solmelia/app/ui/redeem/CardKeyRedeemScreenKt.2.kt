package com.solmelia.app.ui.redeem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.theme.BrandBlue
import com.solmelia.app.ui.theme.SurfaceWhite

@Composable
private fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // When disabled, the border fades from 0.45 to 0.22 alpha and the text to 0.38. The container
    // stays white in both states.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = SurfaceWhite,
            contentColor = BrandBlue,
            disabledContainerColor = SurfaceWhite,
            disabledContentColor = BrandBlue.copy(alpha = 0.38f),
        ),
        border = BorderStroke(
            1.dp,
            BrandBlue.copy(alpha = if (enabled) 0.45f else 0.22f),
        ),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
    }
}

/** 标题「温馨提示」，内容一段、「确认」带倒计时，「不同意」 */
@Composable
private fun YdNoticeDialog(
    countdown: Int,
    onConfirm: () -> Unit,
    onDisagree: () -> Unit,
) {
    // Back or dismiss requests call onDisagree and outside taps are ignored, so the dialog only
    // closes through a choice. Confirm stays disabled while countdown is above zero, and the label
    // shows the remaining seconds. A zero or negative count enables it and drops the suffix.
    AppDialog(
        title = "温馨提示",
        onDismiss = onDisagree,
        dismissOnClickOutside = false,
        message = {
            // 同一段里混排，「本站禁止出售虚拟资源类商品」加粗并用 #e88e37
            Text(
                buildAnnotatedString {
                    // The three appends read as one sentence, and only the middle span is styled.
                    // Edits must keep the joins at 下单即同意 and at the following comma.
                    append("凡本站提供的卡密商品均为本平台实时购买的正规商品，平台不对卡密做任何私自处理。若因商品质量问题遇到无法解决的情况，一律以商家客服为主（客服信息请联系首页站长），我们仅从旁协助安抚。在此提醒广大客户，本店不保障虚拟资源的有效性，请在购买前联系客服核实清楚。下单即同意")
                    withStyle(
                        SpanStyle(
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFE88E37),
                        ),
                    ) {
                        append("本站禁止出售虚拟资源类商品")
                    }
                    append("，不接受任何违禁商品。")
                },
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 22.sp,
            )
        },
        confirmButton = {
            AppDialogActions(
                confirmText = if (countdown > 0) "确认(${countdown}s)" else "确认",
                onConfirm = onConfirm,
                dismissText = "不同意",
                onDismiss = onDisagree,
                confirmEnabled = countdown <= 0,
            )
        },
    )
}
