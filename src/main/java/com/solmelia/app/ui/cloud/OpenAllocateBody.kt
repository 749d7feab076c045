/*
 * Fills the open allocate dialog with accounts to choose from. In phone mode it fetches phone
 * accounts and filters them by the device's pool. Other modes fetch plain accounts. The first
 * account is preselected and loading is cleared. On failure the error is reported and only loading
 * is cleared.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.YdPhoneAccount

internal suspend fun loadAllocateAccounts(mode: CloudAllocateMode, model: CloudViewModel, device: CloudMemberProduct) {
    try {
        if (mode == CloudAllocateMode.PHONE) {
            var list: List<YdPhoneAccount> = model.repo.getYdPhoneAccounts()
            val wantedPool = device.resolvedPoolId
            // Keep accounts without a pool or in the device's pool
            if (!wantedPool.isNullOrBlank()) {
                // For example, with pool "A" this keeps accounts in "A" or with no pool, and drops
                // those in "B".
                list = list.filter { it.poolId.isNullOrBlank() || it.poolId == wantedPool }
            }
            // Skipped if the dialog was closed during the fetch. An empty list leaves the selected
            // id empty.
            model._state.value.allocateDialog?.let { dialog ->
                model._state.value = model._state.value.copy(allocateDialog = dialog.copy(phoneAccounts = list, selectedId = list.firstOrNull()?.allocateId.orEmpty(), loading = false))
            }
        } else {
            val list = model.repo.getYdAccounts()
            model._state.value.allocateDialog?.let { dialog ->
                model._state.value = model._state.value.copy(allocateDialog = dialog.copy(accounts = list, selectedId = list.firstOrNull()?.allocateId.orEmpty(), loading = false))
            }
        }
    } catch (e: Exception) {
        model.handleError(e)
        model._state.value.allocateDialog?.let { dialog ->
            model._state.value = model._state.value.copy(allocateDialog = dialog.copy(loading = false))
        }
    }
}
