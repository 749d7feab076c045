/*
 * Shows the account's balance history as a refreshable, paged list. A gradient header with the
 * current balance and a row of type filter chips sit above one card per log entry. All data comes
 * from BalanceLogsViewModel's state flow, and every user action goes back to it: pull to refresh,
 * reaching the end to load more, and choosing a filter. The composables here only read that state
 * and never change it themselves.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.BalanceLog
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.RefreshableList
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.ctaOrange
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mallAccentGradient
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.theme.successGreen
import com.solmelia.app.ui.util.formatMoney

/**
 * Filter chips; null means every type. A code is a log's own type (BalanceLog.type, sent as the
 * type filter), named as the server's type_text names it.
 */
private val BalanceLogFilters = listOf<Pair<String, Int?>>(
    "全部" to null,
    "充值" to 1,
    "消费" to 2,
    "退款" to 3,
    "赠送" to 4,
)

/** 云豆明细：余额、类型筛选、下拉刷新与触底加载。 */
@Composable
fun BalanceLogsScreen(
    onBack: () -> Unit,
    viewModel: BalanceLogsViewModel = viewModel(),
) {
    // Collected with lifecycle awareness, so collection pauses while the screen is below STARTED.
    // Every field used below is read from this one snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()
    MessageHost(viewModel)

    // The modifier that SubPageScaffold supplies is handed straight to RefreshableList, so the
    // list fills the scaffold's content area.
    SubPageScaffold(title = "云豆明细", onBack = onBack) { modifier ->
        RefreshableList(
            items = state.logs,
            isRefreshing = state.refreshing,
            onRefresh = viewModel::refresh,
            hasMore = state.hasMore,
            onLoadMore = viewModel::loadMore,
            emptyText = "暂无明细",
            isInitialLoading = state.initialLoading,
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            header = {
                Column {
                    // The header and filter row are passed as the list's header slot, so they
                    // scroll together with the log cards rather than staying pinned.
                    BalanceLogsHeader(state.currentBalance)
                    Spacer(Modifier.height(12.dp))
                    // The chip is compared with state.filter, and a tap sends the chip's code (or
                    // null) to setFilter; reloading the list is left to the ViewModel.
                    BalanceLogFilterRow(selected = state.filter, onSelect = viewModel::setFilter)
                }
            },
            key = { it.id ?: it.hashCode() },
            itemContent = { log -> BalanceLogCard(log) },
        )
    }
}

@Composable
private fun BalanceLogsHeader(currentBalance: String?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(mallAccentGradient(), RoundedCornerShape(24.dp))
            .padding(20.dp),
    ) {
        Column {
            Text(
                text = "当前云豆",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
            // The balance arrives as a nullable string and goes to formatMoney with an explicit
            // "0.00" argument. The card's before and after values use formatMoney's default
            // instead.
            Text(
                formatMoney(currentBalance, "0.00"),
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

@Composable
private fun BalanceLogFilterRow(selected: Int?, onSelect: (Int?) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is active when its code equals the current filter, and null equals null for the
        // first chip. Because the codes are distinct, at most one chip lights up. For example,
        // filter 2 highlights only the 消费 chip. Tapping the chip that is already active still
        // calls onSelect.
        BalanceLogFilters.forEach { (label, type) ->
            val active = selected == type
            Text(
                text = label,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (active) brandBlue else Color.White)
                    .clickable { onSelect(type) }
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                color = if (active) Color.White else subText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun BalanceLogCard(log: BalanceLog) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                log.typeText ?: "云豆变动",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                color = inkText,
                fontWeight = FontWeight.SemiBold,
            )
            // A leading minus marks an expense.
            val amount = log.amount?.trim().orEmpty()
            // The sign is read from the trimmed text. " -12.00" becomes "-12.00" and is shown in
            // orange, while "12.00" or "+12.00" is shown in green. A null amount becomes "" and
            // displays "--", also in green because it has no minus.
            val expense = amount.startsWith("-")
            Text(
                amount.ifEmpty { "--" },
                style = MaterialTheme.typography.titleMedium,
                color = if (expense) ctaOrange else successGreen,
                fontWeight = FontWeight.Bold,
            )
        }
        // The remark line appears only for a non-null, non-blank remark, so whitespace-only
        // remarks leave no gap.
        log.remark?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = subText, modifier = Modifier.padding(top = 6.dp))
        }
        log.orderSn?.takeIf { it.isNotBlank() }?.let {
            Text("订单号：$it", style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 4.dp))
        }
        // The line appears if either balance is present. A missing side is still passed to
        // formatMoney as null, so a log with only afterBalance still prints both labels.
        if (log.beforeBalance != null || log.afterBalance != null) {
            Text(
                "变动前 ${formatMoney(log.beforeBalance)} → 变动后 ${formatMoney(log.afterBalance)}",
                style = MaterialTheme.typography.bodySmall,
                color = subText,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // A null createdAt renders an empty Text, which still takes its top padding and line
        // height.
        Text(log.createdAt ?: "", style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 4.dp))
    }
}
