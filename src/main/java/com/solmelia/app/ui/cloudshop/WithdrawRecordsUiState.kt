/*
 * Withdrawal record list screen state: starts empty, in initial loading, with no further pages.
 */
package com.solmelia.app.ui.cloudshop

import com.solmelia.app.data.remote.dto.CloudShopWithdrawal

data class WithdrawRecordsUiState(
    val list: List<CloudShopWithdrawal> = emptyList(),
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val hasMore: Boolean = false
)
