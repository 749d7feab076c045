/*
 * Describes the cancel-account screen, and works out from balance and status whether the user may
 * apply.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.AccountCancelStatusData

/**
 * 注销申请页 UI 状态。
 * - balance：当前余额，< 0 时按钮灰置由 [balanceNegative] 决定
 * - status：申请状态；pending 时按钮灰置
 */
data class AccountCancelUiState(
    val loading: Boolean = true,
    val applying: Boolean = false,
    val notice: String = "",
    val balance: Double = 0.0,
    val status: AccountCancelStatusData = AccountCancelStatusData()
) {
    val balanceNegative: Boolean get() = balance < 0
    /**
     * Applying needs a balance of zero or more and a status that is not pending; for example, a
     * balance of -0.01 blocks it.
     */
    val canApply: Boolean get() = !balanceNegative && !status.isPending()
}
