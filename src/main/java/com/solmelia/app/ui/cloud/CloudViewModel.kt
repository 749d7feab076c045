package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.repository.CloudRepository
import com.solmelia.app.data.repository.UserRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {
    private val repo: CloudRepository = ServiceLocator.cloudRepository
    private val userRepo: UserRepository = ServiceLocator.userRepository
    private val pageSize = 5
    private var page = 1
    private var loading = false
    private var listFetchSeq = 0
    private var groupFetchSeq = 0
    private var groupRefreshJob: Job? = null
    private var groupAutoRefreshJob: Job? = null
    private var selfOpCountdownJob: Job? = null
    private var selfRemoteCooldownTickerJob: Job? = null
    private var selfStatusPollingJob: Job? = null
    private var syncPollingJob: Job? = null
    private var tyCloudPollingJob: Job? = null
    private val productListCache = mutableMapOf<Int, CloudGroupListCache>()

    private val _state = MutableStateFlow(CloudUiState())
    val state: StateFlow<CloudUiState> = _state.asStateFlow()

    /**
     * With no replay, effects emitted while nothing collects are dropped; the buffer holds up to 4
     * for a slow collector.
     */
    private val _effects = MutableSharedFlow<CloudEffect>(extraBufferCapacity = 4)
    val effects: SharedFlow<CloudEffect> = _effects.asSharedFlow()

    init {
        refreshProfile()
        loadIosConfig()
        loadGroups()
    }

    /**
     * Keeps the current groups on screen only if some are already loaded.
     */
    fun refresh() { refreshProfile(); loadGroups(keepCurrent = _state.value.groups.isNotEmpty(), silent = true, showLoading = true) }
    fun loadMore() { goNextPage() }
    fun goPrevPage() { val s = _state.value; if (!s.canGoPrevPage) return; loadProducts(false, s.paginationLoadedPages - 1) }
    fun goNextPage() { val s = _state.value; if (!s.canGoNextPage) return; loadProducts(false, s.paginationLoadedPages + 1) }
    // Reloads the group list every 30 seconds while active.
    fun startGroupAutoRefresh() { if (groupAutoRefreshJob?.isActive == true) return; groupAutoRefreshJob = viewModelScope.launch { while (true) { delay(30_000); loadGroups(keepCurrent = true, forceRemote = false) } } }
    fun stopGroupAutoRefresh() { groupAutoRefreshJob?.cancel(); groupAutoRefreshJob = null }
    /**
     * Only opening the dropdown fetches groups; it also closes the nav menu, so the two are never
     * open together.
     */
    fun toggleGroupDropdown() { val open = !_state.value.showGroupDropdown; _state.value = _state.value.copy(showGroupDropdown = open, showNavMenu = false); if (open) loadGroups(keepCurrent = _state.value.groups.isNotEmpty(), forceRemote = false) }
    fun closeGroupDropdown() { _state.value = _state.value.copy(showGroupDropdown = false) }
    fun toggleNavMenu() { _state.value = _state.value.copy(showNavMenu = !_state.value.showNavMenu, showGroupDropdown = false); if (_state.value.showNavMenu) refreshProfile() }
    fun closeNavMenu() { _state.value = _state.value.copy(showNavMenu = false) }
    fun selectGroup(groupId: Int?) {
        // A null id or the already active group only closes the dropdown, so reselecting never
        // triggers a reload.
        if (groupId == null || groupId == _state.value.activeGroupId) { closeGroupDropdown(); return }
        // Stash the outgoing group's list before switching so returning to it can restore it from
        // the cache.
        stashCurrentGroupCache()
        val cached = restoreGroupCache(groupId)
        _state.value = cachedStateForGroup(groupId, cached).copy(showGroupDropdown = false, moreInfoDevice = null)
        // With a cached list already on screen, the reload runs silently instead of blanking it.
        loadProducts(true, silent = cached != null)
    }
    fun showFullId(title: String, value: String) { _state.value = _state.value.copy(idDialog = CloudIdDialog(title, value)) }
    fun closeIdDialog() { _state.value = _state.value.copy(idDialog = null) }
    fun openMoreInfo(device: CloudMemberProduct) {
        _state.value = _state.value.copy(moreInfoDevice = device)
        viewModelScope.launch { loadRefundPreview(device, force = false, silent = true) }
    }
    fun closeMoreInfo() { _state.value = _state.value.copy(moreInfoDevice = null) }
    fun openRefund(device: CloudMemberProduct) {
        if (!canPreviewRefund(device)) return
        if (!repo.isLoggedIn) { toast("请先登录"); return }
        val productId = device.id ?: run { toast("无效的产品实例"); return }
        // Ignores a repeat request while this product's refund is already being applied.
        if (_state.value.refundApplyingId == productId) return
        viewModelScope.launch {
            _state.value = _state.value.copy(moreInfoDevice = null)
            // Closes the info sheet first, then re-fetches with force = true, unlike the silent,
            // non-forced preview in openMoreInfo.
            val preview = loadRefundPreview(device, force = true, silent = false) ?: return@launch
            // A null refundable counts as not refundable; a blank reason falls back to the default
            // message.
            if (preview.refundable != true) {
                toast(preview.reason?.takeIf { it.isNotBlank() } ?: "该产品暂不支持退订")
                return@launch
            }
            _state.value = _state.value.copy(refundDialog = CloudRefundDialog(device, preview))
        }
    }
    fun closeRefund() {
        // The dialog can't be dismissed while a submission is in progress.
        if (_state.value.refundDialog?.submitting == true) return
        _state.value = _state.value.copy(refundDialog = null)
    }
    fun openAllocate(device: CloudMemberProduct) {
        if (!showAllocateButton(device)) return
        if (!repo.isLoggedIn) { toast("请先登录"); return }
        val mode = if (device.isYdPhone) CloudAllocateMode.PHONE else CloudAllocateMode.CLOUD
        _state.value = _state.value.copy(
            allocateDialog = CloudAllocateDialog(device, mode),
            showGroupDropdown = false,
        )
        viewModelScope.launch { allocateDevice(mode, device) }
    }
    /**
     * No-op when no allocate dialog is open.
     */
    fun selectAllocateAccount(id: String) { val d = _state.value.allocateDialog ?: return; _state.value = _state.value.copy(allocateDialog = d.copy(selectedAccountId = id)) }

    companion object {
        private const val SelfRebuildCountdownSeconds = 7
        private val DefaultAppPayMethods = listOf("wechat", "alipay", "yundou")
    }
}
