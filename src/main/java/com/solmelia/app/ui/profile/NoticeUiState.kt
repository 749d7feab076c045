/*
 * Immutable state for a paged notice list. The defaults describe an empty list during its first
 * load.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.NoticeItem

data class NoticeUiState(
    val list: List<NoticeItem> = emptyList(),
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val hasMore: Boolean = false,
)
