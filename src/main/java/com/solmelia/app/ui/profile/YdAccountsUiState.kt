package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.YdAccount

/** 移动账号管理页状态 */
data class YdAccountsUiState(
    val list: List<YdAccount> = emptyList(),
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val submitting: Boolean = false,
    val showProgress: Boolean = false,
    val progressStatus: ProfileCreateProgressStatus = ProfileCreateProgressStatus.Creating,
    val progressTitle: String = "",
    val progressDesc: String = "",
    val progressPercent: Int = 0
)
