/*
 * Renders the profile order list with a status filter row, expandable order cards and a pay-again
 * flow for unpaid orders. Screen state comes from MyOrdersViewModel as a lifecycle-aware flow.
 * User actions go straight back to the model: switching tabs, refreshing, loading more, toggling
 * detail, retrying payment and dismissing the success dialog. Only the pay-method dialog's open
 * flag and the chosen order are held locally. The top-level helpers build title maps keyed by
 * order number, and merge or append order pages without repeating an order number.
 */
package com.solmelia.app.ui.profile

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.MyOrderDetail
import com.solmelia.app.data.remote.dto.MyOrderItem
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.AppLoadingSize
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.RefreshableList
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.components.appLoadingOrange
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.ctaOrange
import com.solmelia.app.ui.theme.dividerGray
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.theme.successGreen
import com.solmelia.app.ui.util.formatMoney

/**
 * Each pair is (value handed to switchTab and compared with state.tab, chip label). List order is
 * the left-to-right chip order.
 */
private val tabs = listOf(
    "" to "全部",
    "paid" to "已付款",
    "unpaid" to "待付款",
)

// 订单号 -> 标题，缺省时使用商品展示名
fun titlesFor(orders: List<MyOrderItem>, titleMap: Map<String, String>): Map<String, String> = buildMap {
    for (item in orders) {
        // Orders without an order number are skipped because they cannot serve as map keys.
        val orderNo = item.orderNo ?: continue
        // A mapped title wins over the product name. For example, with titleMap {A1 -> X}, orders
        // A1 and B2 give {A1: X, B2: B2's displayProductName}. If an order number appears twice,
        // the later item's entry overwrites the earlier one.
        put(orderNo, titleMap[orderNo] ?: item.displayProductName)
    }
}

// 刷新结果在前，旧列表中未出现在刷新结果里的订单追加在后
fun mergeSilentOrderRefresh(refreshed: List<MyOrderItem>, existing: List<MyOrderItem>): List<MyOrderItem> {
    // The set only speeds up the membership test. Refreshed items are returned as they are,
    // including any duplicates among themselves.
    val refreshedNos = refreshed.mapNotNullTo(LinkedHashSet()) { it.orderNo }
    // Existing items with a null orderNo can never match, so they are always kept. For example,
    // refreshed [A, B] and existing [B, C, null] give [A, B, C, null], with B taken from the
    // refreshed list.
    return refreshed + existing.filterNot { it.orderNo != null && it.orderNo in refreshedNos }
}

// 追加分页数据，跳过已存在的订单号
internal fun appendDistinctOrders(existing: List<MyOrderItem>, appended: List<MyOrderItem>): List<MyOrderItem> {
    // Collects the order numbers already on screen so the next page can be checked against them.
    val existingNos = existing.mapNotNullTo(LinkedHashSet()) { it.orderNo }
    // For example, existing [A, B] and appended [B, C] give [A, B, C]. Appended items with a null
    // orderNo, and duplicates inside the appended page itself, are all kept.
    return existing + appended.filterNot { it.orderNo != null && it.orderNo in existingNos }
}

/**
 * Defaults to the ViewModel scoped to the current ViewModelStoreOwner, so recompositions and
 * configuration changes reuse the same model and its state.
 */
@Composable
fun MyOrdersScreen(
    onBack: () -> Unit,
    model: MyOrdersViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the UI reads no updates while
    // hidden.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Taken from the service locator once per composition and later wrapped into the Alipay and
    // WeChat pay adapters.
    val pm = ServiceLocator.appPayManager
    // Plain remember keeps these across recompositions but not across configuration changes, so an
    // open pay dialog closes on rotation.
    var showPayDialog by remember { mutableStateOf(false) }
    var pendingPayItem by remember { mutableStateOf<MyOrderItem?>(null) }

    MessageHost(model)

    // The block runs on every ON_RESUME, so onPageVisible fires on first display and again each
    // time the user returns to this screen. Keying on model restarts the effect if a different
    // model is supplied.
    LifecycleResumeEffect(model) {
        model.onPageVisible()
        // LifecycleResumeEffect requires the block to end with onPauseOrDispose; there is nothing
        // to undo on pause here.
        onPauseOrDispose { }
    }

    SubPageScaffold("我的订单", onBack) { modifier ->
        Column(modifier) {
            OrderTabRow(state.tab, model::switchTab)
            Box(Modifier.weight(1f)) {
                // The full-page loader appears only before the first load has completed. Later
                // loads keep the list visible and rely on the list's refresh and load-more
                // indicators.
                if (state.loading && !state.initialized) {
                    AppPageLoading(Modifier.fillMaxSize())
                } else {
                    // Rows are keyed by order number so that merges and appends keep each card's
                    // identity. Rows without a number fall back to their hash code. Detail and
                    // loading state go only to the card whose number equals expandedOrderNo, so at
                    // most that card shows details.
                    RefreshableList(
                        items = state.orders,
                        isRefreshing = state.refreshing,
                        onRefresh = model::refresh,
                        hasMore = state.hasMore,
                        onLoadMore = model::loadMore,
                        emptyText = "暂无订单记录",
                        false,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 20.dp),
                        10.dp,
                        key = { it.orderNo ?: it.hashCode().toString() },
                    ) { item ->
                        OrderCard(
                            item = item,
                            title = state.orderTitleMap[item.orderNo] ?: item.displayProductName,
                            isExpanded = state.expandedOrderNo == item.orderNo,
                            detail = if (state.expandedOrderNo == item.orderNo) state.orderDetail else null,
                            detailLoading = state.expandedOrderNo == item.orderNo && state.detailLoading,
                            paying = state.paying && state.payingOrderNo == item.orderNo,
                            onToggle = { model.toggleDetail(item) },
                            onPay = {
                                pendingPayItem = item
                                showPayDialog = true
                            },
                        )
                    }
                }
            }
        }
    }

    // Both conditions must hold. pendingPayItem supplies the order to pay when a method is chosen.
    if (showPayDialog && pendingPayItem != null) {
        PayMethodDialog(
            onDismiss = {
                showPayDialog = false
                pendingPayItem = null
            },
            onSelect = { method ->
                showPayDialog = false
                val item = pendingPayItem ?: return@PayMethodDialog
                pendingPayItem = null
                val activity = context.findActivity()
                if (activity == null) {
                    // The dialog and the pending item are already cleared at this point, so a
                    // failed lookup leaves no stale selection. The check runs for every method
                    // because both adapters are built before retryPay picks one.
                    context.toast("无法获取支付环境")
                    return@PayMethodDialog
                }
                model.retryPay(
                    item = item,
                    method = method,
                    payAlipay = MyOrdersPayByAlipay(pm, activity),
                    payWechat = MyOrdersPayByWechat(pm),
                )
            },
        )
    }

    // Stays on screen while successOrderNo is set. Both the outside dismiss and the button go
    // through dismissSuccess.
    if (state.successOrderNo != null) {
        AppDialog(
            title = "支付成功",
            onDismiss = model::dismissSuccess,
            actions = {
                AppDialogActions("我知道了", model::dismissSuccess, dismissText = null)
            },
        ) { paymentSuccessNotice() }
    }
}

@Composable
private fun OrderTabRow(selected: String, onSelect: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is active when its value equals the selected one. Tapping the already active chip
        // still calls onSelect.
        tabs.forEach { (value, label) ->
            val active = selected == value
            Box(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (active) brandBlue else Color.White)
                    .clickable { onSelect(value) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (active) Color.White else subText,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * The whole card toggles detail on click. The inner pay button has its own clickable, which
 * consumes its taps, so paying does not also toggle the card.
 */
@Composable
private fun OrderCard(
    item: MyOrderItem,
    title: String,
    isExpanded: Boolean,
    detail: MyOrderDetail?,
    detailLoading: Boolean,
    paying: Boolean,
    onToggle: () -> Unit,
    onPay: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(2.dp, shape)
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // 头部：订单号 + 状态 badge
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows a dash when the order number is missing; the weight pushes the status badge to
            // the right edge.
            Text(
                text = item.orderNo ?: "—",
                modifier = Modifier.weight(1f),
                color = subText,
                style = MaterialTheme.typography.bodySmall,
            )
            StatusBadge(item.payStatus)
        }

        Spacer(Modifier.height(8.dp))
        Text(
            title,
            color = inkText,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )

        Spacer(Modifier.height(10.dp))
        OrderRow("订单金额") {
            // The struck-through original price appears only when the coupon flag is set and an
            // original amount exists. Otherwise only the paid amount is shown.
            if (item.hasCouponFlag && item.originalAmount != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "¥${formatMoney(item.originalAmount)}",
                        color = mutedText,
                        style = MaterialTheme.typography.bodySmall,
                        textDecoration = TextDecoration.LineThrough,
                    )
                    Text(
                        "¥${formatMoney(item.paidAmount)}",
                        color = ctaOrange,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                    )
                }
            } else {
                Text(
                    "¥${formatMoney(item.paidAmount)}",
                    color = ctaOrange,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        OrderRow("下单时间") {
            Text(item.displayCreateTime, color = subText, style = MaterialTheme.typography.bodySmall)
        }

        // 可展开的订单详情
        AnimatedVisibility(
            visible = isExpanded,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            Column {
                Spacer(Modifier.height(10.dp))
                Divider(color = dividerGray, thickness = 0.5.dp)
                Spacer(Modifier.height(10.dp))
                // The loader takes precedence over detail. When neither is available, the expanded
                // area shows only the divider.
                if (detailLoading) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        AppLoadingIndicator(size = AppLoadingSize.Inline, color = appLoadingOrange)
                    }
                } else if (detail != null) {
                    OrderDetailSection(detail)
                }
            }
        }

        // 待付款操作按钮
        if (item.isUnpaid) {
            Spacer(Modifier.height(12.dp))
            // While paying, the button is disabled and lightened, and a spinner replaces its
            // label, which blocks a second payment attempt on the same order.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(if (paying) brandBlueLight else brandBlue)
                    .clickable(enabled = !paying, onClick = onPay)
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (paying) {
                    AppLoadingIndicator(size = AppLoadingSize.Button)
                } else {
                    Text(
                        "去支付",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // 展开/收起按钮
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label and arrow flip together with isExpanded; the visible content comes from
            // AnimatedVisibility above.
            Text(
                if (isExpanded) "收起详情" else "查看详情",
                color = brandBlue,
                style = MaterialTheme.typography.bodyMedium,
            )
            Icon(
                if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = brandBlue,
            )
        }
    }
}

/**
 * Lays out a coupon breakdown when the detail has the coupon flag and a single amount row
 * otherwise. The pay-method row is shared by both layouts.
 */
@Composable
private fun OrderDetailSection(detail: MyOrderDetail) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (detail.hasCouponFlag) {
            OrderRow("原价") {
                Text(
                    "¥${formatMoney(detail.originalAmount)}",
                    color = mutedText,
                    style = MaterialTheme.typography.bodySmall,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
            OrderRow("实付金额") {
                Text(
                    "¥${formatMoney(detail.paidAmount)}",
                    color = ctaOrange,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
            }
            // A blank coupon type shows no row at all instead of an empty value.
            detail.couponTypeDisplay.takeIf { it.isNotBlank() }?.let { typeDisplay ->
                OrderRow("优惠方式") {
                    Text(
                        typeDisplay,
                        color = subText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The discount row appears only if the string parses as a number greater than zero.
            // For example, "5" shows, while "0.00", "abc" and null hide the row. The raw string,
            // not the parsed value, is what gets formatted.
            detail.couponDiscount?.toDoubleOrNull()?.takeIf { it > 0 }?.let {
                OrderRow("优惠金额") {
                    Text(
                        "-¥${formatMoney(detail.couponDiscount)}",
                        color = brandBlue,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            // A blank or missing coupon code hides the row.
            detail.couponCode?.takeIf { it.isNotBlank() }?.let {
                OrderRow("优惠码") {
                    Text(
                        it,
                        color = subText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            OrderRow("订单金额") {
                Text(
                    "¥${formatMoney(detail.paidAmount)}",
                    color = ctaOrange,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // Blank text hides the row, so a detail without a resolvable pay method shows no row for
        // it.
        detail.resolvedPayMethodText.takeIf { it.isNotBlank() }?.let {
            OrderRow("支付方式") {
                Text(it, color = subText, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun OrderRow(label: String, content: @Composable () -> Unit) {
    // SpaceBetween pins the label to the left and the content to the right edge of the full-width
    // row.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = mutedText, style = MaterialTheme.typography.bodyMedium)
        content()
    }
}

@Composable
private fun StatusBadge(payStatus: String?) {
    // Lowercasing lets "PAID" or "Paid" match too. An unknown status is shown as its raw text and
    // null as a dash, both in the muted color.
    val (label, color) = when (payStatus?.lowercase()) {
        "paid" -> "已付款" to successGreen
        "unpaid" -> "待付款" to brandBlue
        "refunding" -> "退款中" to mutedText
        "refunded" -> "已退款" to mutedText
        else -> (payStatus ?: "—") to mutedText
    }
    Text(
        text = label,
        color = color,
        style = MaterialTheme.typography.bodySmall,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun PayMethodDialog(
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Cancel and an outside dismiss both go through onDismiss, which clears the pending order in
    // the caller.
    AppDialog(
        title = "选择支付方式",
        onDismiss = onDismiss,
        actions = {
            AppDialogActions("取消", onDismiss, dismissText = null)
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The second argument is the method string handed to retryPay as method. The first
            // is only the label.
            PayMethodOption("微信 App 支付", "wechat", onSelect)
            PayMethodOption("支付宝 App 支付", "alipay", onSelect)
            PayMethodOption("云豆支付", "yundou", onSelect)
        }
    }
}

@Composable
private fun PayMethodOption(label: String, method: String, onSelect: (String) -> Unit) {
    // The whole rounded box is the tap target. It passes the method string, not the label, to
    // onSelect.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF8FAFC))
            .clickable { onSelect(method) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(
            label,
            modifier = Modifier.fillMaxWidth(),
            color = inkText,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. It returns null
 * if the chain ends in a context that is neither an Activity nor a wrapper.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
