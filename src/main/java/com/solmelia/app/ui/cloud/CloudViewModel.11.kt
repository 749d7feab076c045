package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.util.isTyCloudSyncing
import com.solmelia.app.ui.util.isYdPhoneSyncing
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {
    private val _state = MutableStateFlow(CloudUiState())
    private var syncPollingJob: Job? = null
    private var tyCloudPollingJob: Job? = null
    private var selfStatusPollingJob: Job? = null

    // Polls products that are still syncing until none are left.
    private fun startYdPhoneSyncPolling() {
        // Cancelling first keeps at most one loop of this kind alive, even when called again while
        // one is running.
        syncPollingJob?.cancel()
        val syncingIds = _state.value.products
            .filter { isYdPhoneSyncing(it) }
            .mapNotNull { it.id }
        if (syncingIds.isEmpty()) return
        // Launched in viewModelScope, so the loop also stops when the ViewModel is cleared.
        syncPollingJob = viewModelScope.launch {
            delay(5000L)
            while (true) {
                // The list is re-read from current state on every pass, so the loop ends once no
                // product matches. Products with a null id are never polled.
                val syncingIds = _state.value.products
                    .filter { isYdPhoneSyncing(it) }
                    .mapNotNull { it.id }
                if (syncingIds.isEmpty()) break
                syncingIds.forEach { id -> refreshProductItem(id) }
                delay(5000L)
            }
        }
    }

    private fun startTyCloudSyncPolling() {
        tyCloudPollingJob?.cancel()
        val syncingIds = _state.value.products
            .filter { isTyCloudSyncing(it) }
            .mapNotNull { it.id }
        if (syncingIds.isEmpty()) return
        tyCloudPollingJob = viewModelScope.launch {
            // Same scheme as the five-second loop, but every pass waits 45 seconds, including the
            // first.
            delay(45000L)
            while (true) {
                val syncingIds = _state.value.products
                    .filter { isTyCloudSyncing(it) }
                    .mapNotNull { it.id }
                if (syncingIds.isEmpty()) break
                syncingIds.forEach { id -> refreshProductItem(id) }
                delay(45000L)
            }
        }
    }

    private fun startTySelfStatusPolling() {
        selfStatusPollingJob?.cancel()
        // When nothing is transient, no job is launched and the previous one stays cancelled.
        if (transientTySelfProductIds().isEmpty()) return
        selfStatusPollingJob = viewModelScope.launch {
            delay(5000L)
            while (true) {
                val productIds = transientTySelfProductIds()
                if (productIds.isEmpty()) break
                productIds.forEach { productId -> refreshTySelfStatus(productId) }
                delay(5000L)
            }
        }
    }

    /**
     * A single pass with no delay. Products without an id, or not isTyCloudSelf, are skipped.
     */
    private suspend fun refreshTySelfStatusesOnce(items: List<CloudMemberProduct>) {
        items.forEach { product ->
            val productId = product.id ?: return@forEach
            if (product.isTyCloudSelf) refreshTySelfStatus(productId)
        }
    }
}
