/*
 * Drives the invite center screen from one immutable state flow. loadPage and refresh fetch invite
 * info and start a reset records fetch only when that info exists and isAvailableForApp; otherwise
 * they clear the list. loadRecords shares page, total and a request counter across coroutines, so
 * a reset makes older replies be discarded. loadMore appends the next page while hasMore holds.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class InviteCenterViewModel : BaseViewModel() {

    private val promoRepo = ServiceLocator.promoRepository
    private val session = ServiceLocator.session

    private val _state = MutableStateFlow(InviteCenterUiState())
    val state: StateFlow<InviteCenterUiState> = _state.asStateFlow()

    private val pageSize = 20
    private var page = 1
    /**
     * Server-reported record count from the latest page; falls back to that page's size when
     * pagination is absent.
     */
    private var total = 0
    /**
     * Blocks overlapping next-page requests; a reset supersedes one in flight. It is set before the
     * coroutine starts, so a second call in the same frame returns early.
     */
    private var recordsLoading = false
    /**
     * Incremented per records request; a coroutine whose number no longer matches was superseded
     * and drops its result.
     */
    private var recordsRequest = 0

    fun isLoggedIn(): Boolean = session.isLoggedIn()

    fun loadPage() {
        if (!session.isLoggedIn()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            try {
                val info = promoRepo.getInviteInfo()
                _state.value = _state.value.copy(loading = false, inviteInfo = info)
                if (info != null && info.isAvailableForApp) {
                    // loading is already false here, so the records spinner takes over from the
                    // page spinner.
                    loadRecords(reset = true)
                } else {
                    _state.value = _state.value.copy(records = emptyList(), hasMore = false)
                }
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(loading = false, inviteInfo = null)
            }
        }
    }

    fun refresh() {
        if (!session.isLoggedIn()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(refreshing = true)
            try {
                val info = promoRepo.getInviteInfo()
                _state.value = _state.value.copy(inviteInfo = info)
                if (info != null && info.isAvailableForApp) {
                    loadRecords(reset = true)
                } else {
                    // refreshing is cleared here because loadRecords, which normally clears it, is
                    // skipped.
                    _state.value = _state.value.copy(records = emptyList(), refreshing = false, hasMore = false)
                }
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(refreshing = false)
            }
        }
    }

    fun loadMore() {
        if (recordsLoading || !_state.value.hasMore) return
        val info = _state.value.inviteInfo
        if (info == null || !info.isAvailableForApp) return
        loadRecords(reset = false)
    }

    private fun loadRecords(reset: Boolean) {
        // A reset proceeds even with a request in flight; bumping recordsRequest below makes the
        // older coroutine ignore its reply.
        if (recordsLoading && !reset) return
        recordsLoading = true
        val request = ++recordsRequest
        // Only resets restart at page 1; an append reuses page, which the previous success already
        // advanced.
        if (reset) {
            page = 1
            _state.value = _state.value.copy(recordsLoading = true)
        }
        viewModelScope.launch {
            try {
                val data = promoRepo.getInviteRecords(page, pageSize)
                // A newer request was started meanwhile, so this result is dropped without
                // touching state.
                if (request != recordsRequest) return@launch
                val list = data.list ?: emptyList()
                total = data.pagination?.total ?: list.size
                val merged = if (reset) list else _state.value.records + list
                // With a total, 40 merged of 45 gives hasMore true; without one, a full page of 20
                // suggests another may exist.
                val hasMore = if (total > 0) merged.size < total else list.size >= pageSize
                // An empty page leaves page unchanged, so the next call asks for the same page
                // again.
                if (list.isNotEmpty()) page++
                _state.value = _state.value.copy(
                    records = merged,
                    recordsLoading = false,
                    refreshing = false,
                    hasMore = hasMore,
                )
            } catch (e: Exception) {
                if (request != recordsRequest) return@launch
                if (reset) {
                    // A failed reset clears stale records and paging; a failed append keeps what
                    // is already loaded.
                    _state.value = _state.value.copy(records = emptyList(), hasMore = false)
                }
                handleError(e)
                _state.value = _state.value.copy(recordsLoading = false, refreshing = false)
            } finally {
                // Only the latest request releases the guard, so a superseded coroutine finishing
                // late cannot unblock loadMore while the newer one runs.
                if (request == recordsRequest) recordsLoading = false
            }
        }
    }

}
