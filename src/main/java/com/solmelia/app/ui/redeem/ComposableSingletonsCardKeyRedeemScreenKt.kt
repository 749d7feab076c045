/*
 * Supplies the body of the Yd notice modal as a composable lambda for a ColumnScope, stored in a
 * companion field.
 */
package com.solmelia.app.ui.redeem

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solmelia.app.ui.theme.subText

/**
 * The lambda renders one fixed multi-line Text in the subText color with the bodyMedium style.
 */
class ComposableSingletonsCardKeyRedeemScreenKt {
    companion object {
        /** 提示弹窗的内容 */
        @JvmField
        val ydNoticeContent: @Composable ColumnScope.() -> Unit = {
            Text(
                text = "尊敬的用户您好：\n本商品为特价专属折扣产品，全程由我司独立提供售后服务，\n请勿自行联系中国移动官方客服，官方不予受理且可能导致账号封禁。\n如有任何售后问题，请直接联系我司在线客服处理即可。",
                color = subText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
