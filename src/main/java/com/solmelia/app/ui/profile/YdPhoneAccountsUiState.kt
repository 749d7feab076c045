package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.YdPhoneAccount

/** 移动手机账号管理页状态 */
data class YdPhoneAccountsUiState(
    val list: List<YdPhoneAccount> = emptyList(),
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val submitting: Boolean = false,
    val showProgress: Boolean = false,
    val progressStatus: ProfileCreateProgressStatus = ProfileCreateProgressStatus.Creating,
    val progressTitle: String = "",
    val progressDesc: String = "",
    val progressPercent: Int = 0
)
