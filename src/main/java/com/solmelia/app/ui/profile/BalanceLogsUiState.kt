package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.BalanceLog

/** 余额明细 UI 状态（刷新 / 触底加载 / 类型筛选 hasMore）。 */
data class BalanceLogsUiState(
    val currentBalance: String? = null,
    val logs: List<BalanceLog> = emptyList(),
    val filter: Int? = null,
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val hasMore: Boolean = false
)
