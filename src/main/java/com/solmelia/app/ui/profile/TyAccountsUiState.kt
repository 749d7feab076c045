/*
 * Ty accounts screen state: the account list, separate flags for refreshing, first load,
 * submitting and syncing, and a progress overlay's status, title, description, percent and mode.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.TyAccount

data class TyAccountsUiState(
    val list: List<TyAccount> = emptyList(),
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val submitting: Boolean = false,
    val syncing: Boolean = false,
    val showProgress: Boolean = false,
    val progressStatus: ProfileCreateProgressStatus = ProfileCreateProgressStatus.Creating,
    val progressTitle: String = "",
    val progressDesc: String = "",
    val progressPercent: Int = 0,
    val progressMode: String = "create",
)
