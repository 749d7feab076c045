/*
 * Shows the user's cloud-bean shop orders as a paged list with pull-to-refresh and load-on-scroll.
 * The screen reads a single state object from PurchaseRecordsViewModel: the list, the refreshing
 * flag, hasMore and initialLoading. It hands that state to RefreshableList, which calls back into
 * the view model's refresh and loadMore. MessageHost is bound to the same view model.
 * PurchaseOrderCard draws each order, and its copy buttons reach the clipboard through the Context
 * captured in the screen, so the card itself needs no Context.
 */
package com.solmelia.app.ui.cloudshop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.CloudShopOrder
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.RefreshableList
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.components.copyToClipboard
import com.solmelia.app.ui.theme.ctaRed
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.util.formatBeans

/** 云小豆商城购买记录：订单、商品与兑换码（可复制），下拉刷新与触底加载。 */
@Composable
fun PurchaseRecordsScreen(
    onBack: () -> Unit,
    viewModel: PurchaseRecordsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // list is not updated while the screen is in the background; the delegate reads the latest
    // value on each recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Taken once in the screen and captured by the item lambda, so every card copies through the
    // same Context.
    val context = LocalContext.current
    MessageHost(viewModel)

    SubPageScaffold(title = "购买记录", onBack = onBack) { modifier ->
        RefreshableList(
            items = state.list,
            isRefreshing = state.refreshing,
            onRefresh = viewModel::refresh,
            hasMore = state.hasMore,
            onLoadMore = viewModel::loadMore,
            emptyText = "暂无购买记录",
            isInitialLoading = state.initialLoading,
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            itemContent = { order ->
                PurchaseOrderCard(order = order, onCopy = { context.copyToClipboard(it) })
            },
        )
    }
}

/**
 * Missing fields are shown with placeholders rather than hidden: a null order number shows "--", a
 * null product name shows 商品 and a null quantity shows 1, so such an item reads "商品 × 1".
 */
@Composable
private fun PurchaseOrderCard(order: CloudShopOrder, onCopy: (String) -> Unit) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the order number the leftover width, which keeps the bean total
            // pinned to the right edge.
            Text(
                "订单号：${order.orderSn ?: "--"}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = inkText,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "${formatBeans(order.totalBeans)} 云小豆",
                style = MaterialTheme.typography.bodyMedium,
                color = ctaRed,
                fontWeight = FontWeight.Bold,
            )
        }
        // A null or blank creation time adds no line at all, not even its 4dp top padding.
        order.createdAt?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 4.dp))
        }
        // orEmpty turns a null item list into zero item lines; a null code list inside an item is
        // handled the same way below.
        order.items.orEmpty().forEach { item ->
            Text(
                "${item.productName ?: "商品"} × ${item.quantity ?: 1}",
                style = MaterialTheme.typography.bodyMedium,
                color = inkText,
                modifier = Modifier.padding(top = 10.dp),
            )
            // Each code gets its own copy button, which copies only that code.
            item.codes.orEmpty().forEach { code ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets a long code wrap within the remaining width instead of
                    // pushing the copy button off the row.
                    Text(code, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = subText)
                    TextButton(onClick = { onCopy(code) }, content = copyButtonContent)
                }
            }
        }
    }
}
