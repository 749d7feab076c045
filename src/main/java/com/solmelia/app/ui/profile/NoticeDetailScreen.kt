/*
 * Shows one notice, read from NoticeDetailCache when the screen first composes, inside
 * SubPageScaffold with a back action. A null notice gets a fixed message. Otherwise the send time
 * (if present) and the content appear in a scrolling column, with default text for blank fields.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solmelia.app.data.remote.dto.NoticeItem
import com.solmelia.app.ui.components.SubPageScaffold

/**
 * This grey is used for both the send time and the missing-notice message.
 */
private val DetailSecondaryColor = Color(0xFF999999)
private val DetailBodyColor = Color(0xFF666666)

@Composable
fun NoticeDetailScreen(onBack: () -> Unit) {
    // remember keeps the first value read, so later changes to the cache do not update this screen
    // until it leaves and re-enters composition.
    val item = remember { NoticeDetailCache.get() }
    // A null item and a blank title both fall back to the same default title.
    val title = item?.title?.ifBlank { "通知" } ?: "通知"

    SubPageScaffold(
        title = title,
        onBack = onBack,
    ) { modifier ->
        if (item == null) {
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(24.dp),
            ) {
                Text(
                    "通知不存在或已失效",
                    color = DetailSecondaryColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // verticalScroll comes before padding, so the padding sits inside the scrolling area
            // and scrolls with the text.
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 20.dp),
            ) {
                if (!item.sendTimeText.isNullOrBlank()) {
                    Text(
                        item.sendTimeText!!,
                        color = DetailSecondaryColor,
                        fontSize = 13.sp,
                    )
                }
                Text(
                    text = item.content?.ifBlank { "暂无内容" } ?: "暂无内容",
                    modifier = Modifier.padding(top = if (!item.sendTimeText.isNullOrBlank()) 16.dp else 0.dp),
                    color = DetailBodyColor,
                    fontSize = 15.sp,
                    lineHeight = 24.sp,
                )
            }
        }
    }
}
