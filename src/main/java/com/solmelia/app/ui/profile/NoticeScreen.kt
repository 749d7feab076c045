package com.solmelia.app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solmelia.app.R
import com.solmelia.app.data.remote.dto.NoticeItem
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.RefreshableList
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.DangerRed
import com.solmelia.app.ui.theme.SurfaceWhite

private val NoticeTitleColor = Color(0xFF333333)
private val NoticeSecondaryColor = Color(0xFF999999)

@Composable
fun NoticeScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: NoticeViewModel = viewModel()
) {
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    MessageHost(viewModel)

    SubPageScaffold(title = "消息通知", onBack = onBack) { modifier ->
        RefreshableList(
            items = uiState.list,
            isRefreshing = uiState.refreshing,
            onRefresh = viewModel::refresh,
            hasMore = uiState.hasMore,
            onLoadMore = viewModel::loadMore,
            emptyText = "暂无消息",
            isInitialLoading = uiState.initialLoading,
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            itemSpacing = 8.dp,
            // Items without an id fall back to their hash code as key
            key = { it.id ?: it.hashCode() },
            itemContent = { item ->
                NoticeListItem(
                    item = item,
                    onClick = {
                        viewModel.onOpenDetail(item)
                        onNavigate("notice_detail")
                    }
                )
            }
        )
    }
}

@Composable
private fun NoticeListItem(item: NoticeItem, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(SurfaceWhite)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .alpha(if (pressed) 0.85f else 1f)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.TopStart) {
            Image(
                painter = painterResource(R.drawable.ic_notice_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Fit
            )
            if (!item.read) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(8.dp)
                        .background(DangerRed, CircleShape)
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.title ?: "通知",
                    color = NoticeTitleColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                item.sendTimeText?.takeIf { it.isNotBlank() }?.let { sendTime ->
                    Text(
                        text = sendTime,
                        color = NoticeSecondaryColor,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .widthIn(max = 110.dp)
                    )
                }
            }
            item.content?.takeIf { it.isNotBlank() }?.let { content ->
                // Collapse whitespace so the preview stays on a single line
                val normalizedSummary = content.replace(Regex("\\s+"), " ").trim()
                Text(
                    text = normalizedSummary,
                    color = NoticeSecondaryColor,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
        Image(
            painter = painterResource(R.drawable.ic_notice_arrow),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 6.dp)
                .size(14.dp),
            contentScale = ContentScale.Fit
        )
    }
}
