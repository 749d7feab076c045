package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.MallGroup
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {

    private val repo = ServiceLocator.cloudRepository
    private val userRepo = ServiceLocator.userRepository

    var groupFetchSeq: Int = 0
    private var groupRefreshJob: Job? = null
    private var syncPollingJob: Job? = null

    private var tyCloudPollingJob: Job? = null
    private var selfStatusPollingJob: Job? = null
    private var selfRemoteCooldownTickerJob: Job? = null

    private val productListCache = mutableMapOf<Int, CloudGroupListCache>()
    private val _state = MutableStateFlow(CloudUiState())

    // ========== 辅助状态：用户信息 ==========

    private fun refreshProfile() {
        // When logged out, no request is sent and profile fields stay as they were.
        if (!repo.isLoggedIn()) return
        viewModelScope.launch {
            runCatching { userRepo.getUserInfo() }
                .onSuccess {
                    _state.value = _state.value.copy(
                        profileAvatar = it.avatar,
                        profileNickname = it.mobile
                    )
                }
        }
    }

    private fun loadIosConfig() {
        viewModelScope.launch {
            runCatching { repo.getIosConfig() }
                .onSuccess {
                    _state.value = _state.value.copy(
                        cloudReNewVisible = it.renewVisible,
                        cloudAddDiskVisible = it.addDiskVisible
                    )
                }
                .onFailure {
                    // 失败时默认显示
                    _state.value = _state.value.copy(
                        cloudReNewVisible = true,
                        cloudAddDiskVisible = true
                    )
                }
        }
    }

    /**
     * @param force 在途时：true 会 cancel 旧 Job 再发新请求；false 则直接返回，不并行
     */
    private fun loadGroups(
        silent: Boolean = false,
        refreshProductsIfUnchanged: Boolean = false,
        notifyErrors: Boolean = true,
        force: Boolean = false,
    ) {
        val existing = groupRefreshJob
        // When a fetch is still running, a non-forced call returns without starting another, so
        // two fetches never run side by side; a forced call cancels the old one first.
        if (existing?.isActive == true) {
            if (!force) return
            existing.cancel()
        }
        // Incremented before every launch, so each fetch is handed a number above every earlier
        // one; a cancelled or older run keeps its smaller value.
        val seq = ++groupFetchSeq
        groupRefreshJob = viewModelScope.launch {
            fetchGroups(silent, seq, refreshProductsIfUnchanged, notifyErrors)
        }
    }

    /** 清空分组与云商品缓存，并停止轮询任务 */
    fun clearCloudGroupsAndProducts(groups: List<MallGroup> = emptyList()) {
        // Cached product pages are dropped along with the state, so no later read can return
        // products for a group list that no longer exists.
        productListCache.clear()
        _state.value = _state.value.copy(
            groups = groups,
            selectedGroup = null,
            cloudProductList = emptyList(),
            isLoading = false,
            isLoadingMore = false,
            isRefreshing = false,
            hasMoreProducts = false,
            productPage = 1,
            productError = null,
            syncingProductId = null,
            isBatchSelecting = false,
            isPaymentRedirecting = false,
            isSyncing = false,
            prefetchedCatId = null,
            tyCloudStatusMap = emptyMap(),
            selectedProductIds = emptySet(),
            selfStatusMessage = null,
            selfStatusMap = emptyMap(),
        )
        // Pollers are only cancelled, not cleared, so their fields still point at finished jobs.
        syncPollingJob?.cancel()
        tyCloudPollingJob?.cancel()
        selfStatusPollingJob?.cancel()
        selfRemoteCooldownTickerJob?.cancel()
    }
}
