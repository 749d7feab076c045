package com.solmelia.app.ui.mall

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.theme.AppShape
import com.solmelia.app.ui.theme.ctaGradient
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

@Composable
internal fun LazyItemScope.EmptyCardItem() {
    EmptyCard("当前分类暂无商品")
}

@Composable
internal fun LazyItemScope.SpacerItem() {
    Spacer(Modifier.height(8.dp))
}

@Composable
internal fun RowScope.BuyNowButtonContent() {
    val bg = ctaGradient()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 24.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "立即购买",
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * 商品列表末尾的开通流程提示。productType 1 为云电脑商品，其余类型不显示。
 */
@Composable
internal fun StagePromptCard(productType: Int) {
    val stages = when (productType) {
        1 -> listOf("选择商品", "确认配置", "完成支付", "云电脑页查看")
        else -> return
    }
    SectionCard(shape = AppShape.card) {
        Text(
            text = "开通流程",
            color = inkText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = stages.joinToString(" → "),
            modifier = Modifier.padding(top = 8.dp),
            color = subText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
