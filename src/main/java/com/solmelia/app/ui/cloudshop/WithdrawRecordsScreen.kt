/*
 * Shows the user's cloud-bean withdrawal requests as a paged list with pull-to-refresh and
 * load-on-scroll, backed by WithdrawRecordsViewModel. The screen passes the view model's state and
 * its refresh and loadMore callbacks to RefreshableList, and MessageHost is bound to the same view
 * model. Rows are drawn by withdrawRecordItem. WithdrawCard renders a single withdrawal: a header
 * with the amount and status, then up to four optional detail lines whose presence depends only on
 * which fields are non-blank.
 */
package com.solmelia.app.ui.cloudshop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.CloudShopWithdrawal
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.RefreshableList
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.dangerRed
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.util.formatBeans

/** 云小豆提现记录：下拉刷新与触底加载。 */
@Composable
fun WithdrawRecordsScreen(
    onBack: () -> Unit,
    viewModel: WithdrawRecordsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting below STARTED, so state changes made while the
    // screen is hidden show up on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    MessageHost(viewModel)

    // The modifier SubPageScaffold provides goes straight onto the list, so whatever size and
    // padding it carries apply to the list itself.
    SubPageScaffold(title = "提现记录", onBack = onBack) { modifier ->
        RefreshableList(
            items = state.list,
            isRefreshing = state.refreshing,
            onRefresh = viewModel::refresh,
            hasMore = state.hasMore,
            onLoadMore = viewModel::loadMore,
            emptyText = "暂无提现记录",
            isInitialLoading = state.initialLoading,
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            itemContent = withdrawRecordItem,
        )
    }
}

/** One withdrawal: amount and status, then the times, payout reference and any reject reason. */
@Composable
internal fun WithdrawCard(record: CloudShopWithdrawal) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) takes the free width, which pushes the status text to the right edge.
            Text(
                "${formatBeans(record.beansAmount)} 云小豆",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                color = inkText,
                fontWeight = FontWeight.Bold,
            )
            // The status label falls back in order: a non-blank statusText, then the raw status
            // value as text, then "--". For example, a blank statusText with status 2 shows "2".
            // The colour depends on rejectReason, not on status: any non-blank reject reason turns
            // the label red, and otherwise it stays brand blue.
            Text(
                record.statusText?.takeIf { it.isNotBlank() } ?: record.status?.toString() ?: "--",
                style = MaterialTheme.typography.bodyMedium,
                color = if (record.rejectReason.isNullOrBlank()) brandBlue else dangerRed,
            )
        }
        // The four detail lines always come in the same order (applied, reviewed, payout
        // reference, reject reason). Each one appears only when its value is non-null and
        // non-blank.
        record.createdAt?.takeIf { it.isNotBlank() }?.let {
            Text("申请时间：$it", style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 6.dp))
        }
        record.reviewedAt?.takeIf { it.isNotBlank() }?.let {
            Text("审核时间：$it", style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 4.dp))
        }
        record.payoutRef?.takeIf { it.isNotBlank() }?.let {
            Text("打款单号：$it", style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 4.dp))
        }
        record.rejectReason?.takeIf { it.isNotBlank() }?.let {
            // This uses the same field and the same blank test that turned the status label red,
            // so the two always agree.
            Text("驳回原因：$it", style = MaterialTheme.typography.bodySmall, color = dangerRed, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
