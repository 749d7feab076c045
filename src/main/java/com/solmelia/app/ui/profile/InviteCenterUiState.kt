/*
 * Immutable screen snapshot replaced via copy; loading starts true for the first render, records
 * start empty and other flags false.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.InviteInfoData
import com.solmelia.app.data.remote.dto.InviteRecordItem

data class InviteCenterUiState(
    val loading: Boolean = true,
    val inviteInfo: InviteInfoData? = null,
    val records: List<InviteRecordItem> = emptyList(),
    val recordsLoading: Boolean = false,
    val refreshing: Boolean = false,
    val hasMore: Boolean = false,
)
