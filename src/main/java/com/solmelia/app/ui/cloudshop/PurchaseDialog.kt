/*
 * Renders a two-phase redemption dialog for a cloud shop product. While no purchase result exists,
 * it asks the user to confirm. Once a result arrives, it shows the outcome with copyable codes.
 * The caller owns all the state: it sets purchasing while the request runs and passes the returned
 * data to switch phases. It also handles confirm, copy and close through the callbacks; this
 * function only renders and forwards taps.
 */
package com.solmelia.app.ui.cloudshop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solmelia.app.data.remote.dto.CloudShopProduct
import com.solmelia.app.data.remote.dto.CloudShopPurchaseData
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppDialogButton
import com.solmelia.app.ui.components.AppDialogInfoLine
import com.solmelia.app.ui.theme.BrandBlue
import com.solmelia.app.ui.theme.InkText
import com.solmelia.app.ui.theme.SubText
import com.solmelia.app.ui.util.formatBeans

@Composable
internal fun PurchaseDialog(
    product: CloudShopProduct,
    purchasing: Boolean,
    data: CloudShopPurchaseData?,
    onConfirm: () -> Unit,
    onCopy: (String) -> Unit,
    onClose: () -> Unit,
) {
    // A null result selects the confirmation phase, and any non-null result selects the success
    // phase, even if every field inside it is null.
    if (data == null) {
        // While purchasing is true, outside dismissal and both buttons are disabled, so the dialog
        // cannot be closed or confirmed again mid-request; the confirm label changes to show
        // progress.
        AppDialog(
            title = "确认兑换",
            onDismiss = onClose,
            dismissible = !purchasing,
            actions = {
                AppDialogActions(
                    confirmText = if (purchasing) "处理中…" else "确认兑换",
                    onConfirm = onConfirm,
                    dismissText = "取消",
                    onDismiss = onClose,
                    confirmEnabled = !purchasing,
                    dismissEnabled = !purchasing,
                )
            },
        ) {
            Text(
                product.name ?: "商品",
                modifier = Modifier.padding(bottom = 10.dp),
                color = InkText,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge,
            )
            AppDialogInfoLine(rowLabel = "单价", rowValue = "${formatBeans(product.priceBeans)} 云小豆")
            Text(
                "每次兑换 1 件",
                modifier = Modifier.padding(bottom = 8.dp),
                color = SubText,
                style = MaterialTheme.typography.bodySmall,
            )
            // The total repeats the unit price because each redemption covers exactly one item, as
            // the line above tells the user; a price of 1200 shows 1200 in both rows.
            AppDialogInfoLine(
                rowLabel = "合计",
                rowValue = "${formatBeans(product.priceBeans)} 云小豆",
                valueColor = BrandBlue,
                valueFontWeight = FontWeight.Bold,
            )
        }
    } else {
        AppDialog(
            title = "兑换成功",
            onDismiss = onClose,
            actions = {
                AppDialogActions(
                    confirmText = "完成",
                    onConfirm = onClose,
                    dismissText = null,
                )
            },
        ) {
            // The order number and remaining balance are each optional and drawn only when
            // present, so a result holding just codes skips both lines.
            data.orderSn?.let { Text("订单号：$it", color = SubText, style = MaterialTheme.typography.bodySmall) }
            data.remainingCloudBeans?.let {
                Text("剩余云小豆：${formatBeans(it)}", modifier = Modifier.padding(top = 4.dp), color = SubText, style = MaterialTheme.typography.bodySmall)
            }
            // A null code list is treated as empty, so the heading is drawn only when at least one
            // code exists.
            val codes: List<String> = data.codes.orEmpty()
            if (codes.isNotEmpty()) {
                Text("云电脑兑换码：", modifier = Modifier.padding(top = 10.dp), color = InkText, style = MaterialTheme.typography.bodyMedium)
                codes.forEach { code ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(code, modifier = Modifier.padding(end = 8.dp), color = InkText, style = MaterialTheme.typography.bodyMedium)
                        // Each button copies only its own row's code; as the row's only weighted
                        // child, it takes all the width left after the code text is measured.
                        AppDialogButton("复制", true, BrandBlue, Color.White, {
                            onCopy(code)
                        }, modifier = Modifier.weight(0.4f))
                    }
                }
            }
        }
    }
}
