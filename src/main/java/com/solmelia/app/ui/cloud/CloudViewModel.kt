/*
 * Drives a cloud-product screen: it loads mall groups and a paged product list for the active
 * group into one CloudUiState StateFlow. It also runs the refund, allocation, renewal, data-disk,
 * rename, self reboot or rebuild, and remote-desktop dialogs. Each action reads _state.value,
 * calls CloudRepository inside viewModelScope, and publishes a copied state; one-shot navigation
 * goes out through the effects SharedFlow. Every list load carries a sequence number so late
 * responses are dropped, and each published list restarts the polling jobs and the cooldown
 * ticker. The top-level functions hold the pure rules for group choice, fingerprints, cooldown
 * arithmetic and timestamp parsing.
 */
package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudCheckoutData
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudMemberProductsData
import com.solmelia.app.data.remote.dto.CloudRefundPreviewData
import com.solmelia.app.data.remote.dto.CloudRenewPackage
import com.solmelia.app.data.remote.dto.CloudSelfLookupData
import com.solmelia.app.data.remote.dto.CloudSelfStatusData
import com.solmelia.app.data.remote.dto.MallGroup
import com.solmelia.app.data.remote.dto.TyCloudInfo
import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.data.remote.dto.stringValue
import com.solmelia.app.data.repository.CloudRepository
import com.solmelia.app.data.repository.UserRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.pay.AppPayResult
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.navigation.CloudGroupTarget
import com.solmelia.app.ui.remote.RemoteDesktopLaunch
import com.solmelia.app.ui.util.isSelfStatusTransient
import com.solmelia.app.ui.util.isTyCloudSyncing
import com.solmelia.app.ui.util.isYdPhoneSyncing
import com.solmelia.app.ui.util.tySelfStatusKey
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * All screen state lives in the single _state flow. Every mutation copies the current value and
 * writes it back, which is why methods re-read _state.value after each suspension instead of
 * trusting an earlier snapshot. All coroutines run in viewModelScope, so they end when the view
 * model is cleared.
 */
class CloudViewModel : BaseViewModel() {
    val repo = ServiceLocator.cloudRepository
    private val userRepo: UserRepository = ServiceLocator.userRepository
    /**
     * Fixed at CloudDefaultPageSize (5). It is sent with every getProducts call and is the
     * fallback page size when a response carries no pagination fields.
     */
    private val pageSize = CloudDefaultPageSize
    /**
     * Holds the page last applied by applyVisibleProductList. loadProducts uses it only when
     * paginationLoadedPages is not positive.
     */
    private var page = 1
    /**
     * Set true when loadProducts starts. Only the request whose sequence number is still the
     * latest sets it back to false.
     */
    private var loading = false
    /**
     * Incremented by every loadProducts call. A response is applied only while its captured number
     * still equals this field, so a slower older request can never overwrite a newer list.
     */
    private var listFetchSeq = 0
    /**
     * Incremented each time a group fetch is launched and handed to that fetch, which gives every
     * group load its own generation number.
     */
    var groupFetchSeq: Int = 0
    /**
     * At most one group fetch is in flight. The public loadGroups either returns early or cancels
     * this job, depending on force.
     */
    private var groupRefreshJob: Job? = null
    private var groupAutoRefreshJob: Job? = null
    /**
     * The countdown job and the three polling jobs below are each cancelled before their start
     * function relaunches them. This keeps a single loop of each kind alive.
     */
    private var selfOpCountdownJob: Job? = null
    private var selfRemoteCooldownTickerJob: Job? = null
    private var selfStatusPollingJob: Job? = null
    private var syncPollingJob: Job? = null
    private var tyCloudPollingJob: Job? = null
    /**
     * Keyed by group id. It snapshots products and pagination so that switching back to a group
     * can show its last list at once while a silent reload runs. clearCloudGroupsAndProducts
     * empties it.
     */
    private val productListCache = mutableMapOf<Int, CloudGroupListCache>()

    /**
     * Internal so that helpers in the same module, such as the allocate-account loader that
     * receives this view model, can read and update the dialog state.
     */
    internal val _state = MutableStateFlow(CloudUiState())
    val state: StateFlow<CloudUiState> = _state.asStateFlow()

    /**
     * No replay is configured, so an effect emitted while nothing collects is lost. The four-slot
     * buffer lets emit return without suspending when a collector is slow.
     */
    private val _effects = MutableSharedFlow<CloudEffect>(extraBufferCapacity = 4)
    val effects: SharedFlow<CloudEffect> = _effects.asSharedFlow()

    /**
     * The three loads each launch their own coroutine, so nothing orders their completion. The
     * group load is the one that eventually selects a group and triggers the first product load.
     */
    init {
        refreshProfile()
        loadIosConfig()
        loadGroups()
    }

    /**
     * A forced group reload cancels any group fetch already in flight. It stays silent when groups
     * are already on screen, and it asks for products to be reloaded even if the group list comes
     * back unchanged.
     */
    fun refresh() { refreshProfile(); loadGroups(silent = _state.value.groups.isNotEmpty(), refreshProductsIfUnchanged = true, force = true) }
    fun loadMore() { goNextPage() }
    /**
     * Moves one page back from paginationLoadedPages by passing an explicit target page. Because
     * targetPage is set, reset=false does not matter for the page number.
     */
    fun goPrevPage() { val s = _state.value; if (!s.canGoPrevPage) return; loadProducts(false, s.paginationLoadedPages - 1) }
    fun goNextPage() { val s = _state.value; if (!s.canGoNextPage) return; loadProducts(false, s.paginationLoadedPages + 1) }
    // Reloads the group list every 30 seconds while active.
    fun startGroupAutoRefresh() { if (groupAutoRefreshJob?.isActive == true) return; groupAutoRefreshJob = viewModelScope.launch { while (true) { delay(CloudGroupRefreshIntervalMillis); loadGroups(silent = true, force = false) } } }
    fun stopGroupAutoRefresh() { groupAutoRefreshJob?.cancel(); groupAutoRefreshJob = null }
    /**
     * Opening the dropdown always closes the navigation menu. It then triggers a non-forced group
     * reload, which stays silent when groups are already listed so the dropdown keeps its items.
     */
    fun toggleGroupDropdown() { val open = !_state.value.showGroupDropdown; _state.value = _state.value.copy(showGroupDropdown = open, showNavMenu = false); if (open) loadGroups(silent = _state.value.groups.isNotEmpty(), force = false) }
    fun closeGroupDropdown() { _state.value = _state.value.copy(showGroupDropdown = false) }
    /**
     * The check reads the state after the toggle, so the profile is refreshed only when the menu
     * has just been opened.
     */
    fun toggleNavMenu() { _state.value = _state.value.copy(showNavMenu = !_state.value.showNavMenu, showGroupDropdown = false); if (_state.value.showNavMenu) refreshProfile() }
    fun closeNavMenu() { _state.value = _state.value.copy(showNavMenu = false) }
    /**
     * A null id or the current group only closes the dropdown. Otherwise the outgoing group's list
     * is stashed before the incoming group's cache is read. With a cache hit the reload is silent,
     * so the cached products stay visible until the fresh page arrives.
     */
    fun selectGroup(groupId: Int?) {
        if (groupId == null || groupId == _state.value.activeGroupId) { closeGroupDropdown(); return }
        stashCurrentGroupCache()
        val cached = restoreGroupCache(groupId)
        // The more-info sheet is cleared because its device belongs to the list being replaced.
        _state.value = cachedStateForGroup(groupId, cached).copy(showGroupDropdown = false, moreInfoDevice = null)
        loadProducts(true, silent = cached != null)
    }
    fun showFullId(title: String, value: String) { _state.value = _state.value.copy(idDialog = CloudIdDialog(title, value)) }
    fun closeIdDialog() { _state.value = _state.value.copy(idDialog = null) }
    /**
     * Prefetches the refund preview without force and with silent=true. A fresh cached preview is
     * reused, and a failure shows no error.
     */
    fun openMoreInfo(device: CloudMemberProduct) {
        _state.value = _state.value.copy(moreInfoDevice = device)
        viewModelScope.launch { loadRefundPreview(device, force = false, silent = true) }
    }
    fun closeMoreInfo() { _state.value = _state.value.copy(moreInfoDevice = null) }
    /**
     * Only a preview whose refundable flag is exactly true opens the dialog; null counts as not
     * refundable. A blank server reason falls back to the fixed message.
     */
    fun openRefund(device: CloudMemberProduct) {
        if (!canPreviewRefund(device)) return
        if (!repo.isLoggedIn) { toast("请先登录"); return }
        val productId = device.id ?: run { toast("无效的产品实例"); return }
        // Only one refund application per instance may be in flight. submitRefund sets
        // refundApplyingId, and its finally block clears it.
        if (_state.value.refundApplyingId == productId) return
        viewModelScope.launch {
            _state.value = _state.value.copy(moreInfoDevice = null)
            // force=true bypasses both the cached preview and the in-flight check, so the dialog
            // is always built from a fresh server answer. silent=false lets load errors surface
            // through handleError.
            val preview = loadRefundPreview(device, force = true, silent = false) ?: return@launch
            if (preview.refundable != true) {
                toast(preview.reason?.takeIf { it.isNotBlank() } ?: "该产品暂不支持退订")
                return@launch
            }
            _state.value = _state.value.copy(refundDialog = CloudRefundDialog(device, preview))
        }
    }
    /**
     * While a refund is being submitted the dialog cannot be dismissed. The allocate, renew, disk,
     * rename and self-operation dialogs follow the same rule.
     */
    fun closeRefund() {
        if (_state.value.refundDialog?.submitting == true) return
        _state.value = _state.value.copy(refundDialog = null)
    }
    /**
     * The dialog opens first, in PHONE mode for YD phone devices and CLOUD mode otherwise. The
     * account list is then loaded in a coroutine that is given this view model.
     */
    fun openAllocate(device: CloudMemberProduct) {
        if (!showAllocateButton(device)) return
        if (!repo.isLoggedIn) { toast("请先登录"); return }
        val mode = if (device.isYdPhone) CloudAllocateMode.PHONE else CloudAllocateMode.CLOUD
        _state.value = _state.value.copy(
            allocateDialog = CloudAllocateDialog(device, mode),
            showGroupDropdown = false,
        )
        viewModelScope.launch { loadAllocateAccounts(mode, this@CloudViewModel, device) }
    }
    fun selectAllocateAccount(id: String) { val d = _state.value.allocateDialog ?: return; _state.value = _state.value.copy(allocateDialog = d.copy(selectedId = id)) }

    /**
     * The selection must be non-blank before any coroutine starts. In PHONE mode it must also
     * parse as an Int. On success the dialog closes and the list reloads from page 1, so the new
     * assignment shows up.
     */
    fun confirmAllocate() {
        val dialog = _state.value.allocateDialog ?: return
        val device = dialog.device
        val instanceId = device.id ?: run {
            toast("无效的产品实例")
            return
        }
        if (dialog.selectedId.isBlank()) {
            toast(if (dialog.mode == CloudAllocateMode.PHONE) "请选择移动云手机账号" else "请选择移动云账号")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(
                allocateDialog = dialog.copy(submitting = true)
            )
            try {
                if (dialog.mode == CloudAllocateMode.PHONE) {
                    val phoneAccountId = dialog.selectedId.toIntOrNull()
                        ?: run {
                            toast("请选择移动云手机账号")
                            return@launch
                        }
                    repo.assignYdPhone(
                        instanceId = instanceId,
                        phoneAccountId = phoneAccountId,
                    )
                } else {
                    repo.allocate(
                        instanceId = instanceId,
                        ydUserId = dialog.selectedId,
                    )
                }
                toast("分配成功")
                _state.value = _state.value.copy(allocateDialog = null)
                loadProducts(reset = true)
            } catch (e: Exception) {
                handleError(e)
                // Updates the latest dialog rather than the captured one. If the dialog is gone by
                // now, nothing is reopened.
                _state.value.allocateDialog?.let { latest ->
                    _state.value = _state.value.copy(
                        allocateDialog = latest.copy(submitting = false)
                    )
                }
            }
        }
    }

    fun closeAllocate() {
        if (_state.value.allocateDialog?.submitting == true) return
        _state.value = _state.value.copy(allocateDialog = null)
    }

    // ─── 续费 ───

    fun openRenew(device: CloudMemberProduct) {
        if (!showRenewButton(device, _state.value.renewEnabled)) return
        if (!repo.isLoggedIn) {
            toast("请先登录")
            return
        }
        val instanceId = device.id
        if (instanceId == null) {
            toast("无效的产品实例")
            return
        }
        // Opening a dialog also dismisses the action menu
        _state.value = _state.value.copy(
            renewDialog = CloudRenewDialog(
                device = device,
                packagesLoading = true,
            ),
        )
        viewModelScope.launch {
            try {
                val packages = repo.getRenewPackages(instanceId)
                if (packages.isEmpty()) {
                    toast("该商品暂无可用续费套餐")
                    _state.value = _state.value.copy(renewDialog = null)
                    return@launch
                }
                // Prefers the package flagged as current. For example, with packages
                // A(isCurrent=false) and B(isCurrent=true), B is chosen. With no package flagged,
                // the first one, A, is chosen.
                val default = packages.firstOrNull { it.isCurrent == true } ?: packages.first()
                val packageId = default.id
                if (packageId == null) {
                    toast("暂无可续费套餐")
                    _state.value = _state.value.copy(renewDialog = null)
                    return@launch
                }
                _state.value = _state.value.copy(
                    renewDialog = CloudRenewDialog(
                        device = device,
                        packages = packages,
                        selectedPackageId = packageId,
                    )
                )
                // The dialog was just rebuilt with this package, so the preview request runs for
                // the default selection.
                previewRenew()
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(renewDialog = null)
            }
        }
    }

    /**
     * Clears the preview so the previous package's price is not shown. previewRenew drops any
     * answer that no longer matches the selected package.
     */
    fun selectRenewPackage(packageId: Int) {
        val dialog = _state.value.renewDialog ?: return
        _state.value = _state.value.copy(
            renewDialog = dialog.copy(
                selectedPackageId = packageId,
                preview = null,
            )
        )
        previewRenew()
    }

    /**
     * The method is stored as given. previewRenew keeps it only if it appears in the payMethods
     * returned by the next preview.
     */
    fun selectRenewPayMethod(method: String) {
        val dialog = _state.value.renewDialog ?: return
        _state.value = _state.value.copy(
            renewDialog = dialog.copy(payMethod = method)
        )
    }

    fun closeRenew() {
        if (_state.value.renewDialog?.submitting == true) return
        _state.value = _state.value.copy(renewDialog = null)
    }

    // ─── 扩容数据盘 ───

    fun openDisk(device: CloudMemberProduct) {
        if (!showDataDiskButton(device, _state.value.addDiskEnabled)) return
        if (!repo.isLoggedIn) {
            toast("请先登录")
            return
        }
        _state.value = _state.value.copy(
            diskDialog = CloudDiskDialog(device = device),
        )
        previewDisk()
    }

    fun selectDiskSize(sizeGb: Int) {
        val dialog = _state.value.diskDialog ?: return
        // Sizes are clamped to 100..2000 GB. For example, 50 becomes 100 and 2500 becomes 2000.
        // When the clamped value equals the current size, the call returns early and no new
        // preview is fetched.
        val clamped = sizeGb.coerceIn(100, 2000)
        if (clamped == dialog.addSize) return
        _state.value = _state.value.copy(
            diskDialog = dialog.copy(
                addSize = clamped,
                preview = null,
            )
        )
        previewDisk()
    }

    fun selectDiskPayMethod(method: String) {
        val dialog = _state.value.diskDialog ?: return
        _state.value = _state.value.copy(
            diskDialog = dialog.copy(payMethod = method)
        )
    }

    fun closeDisk() {
        if (_state.value.diskDialog?.submitting == true) return
        _state.value = _state.value.copy(diskDialog = null)
    }

    // ─── 重命名 ───

    fun openRename(device: CloudMemberProduct) {
        if (!showRenameButton(device)) return
        if (!repo.isLoggedIn) {
            toast("请先登录")
            return
        }
        val current = when {
            device.isTyCloudFamily -> {
                device.tyCloudInfo?.nickname?.trim().takeIf { !it.isNullOrBlank() }
                    ?: device.resolvedCardTitle
            }
            else -> device.ydInfo?.stringValue("machine_name")
                ?: device.machineName
                ?: device.resolvedCardTitle
        }
        _state.value = _state.value.copy(
            renameDialog = CloudRenameDialog(device = device, machineName = current.orEmpty()),
        )
    }

    /**
     * The order of steps matters. The cooldown gate is checked before any request, the device must
     * report online, the session is created on the matching channel and must carry its required
     * fields, and only then is an OpenRemote effect emitted. remoteOpeningId marks the busy item
     * throughout.
     */
    fun openRemote(device: CloudMemberProduct) {
        if (!showRemoteButton(device)) return
        if (!repo.isLoggedIn) {
            toast("请先登录")
            return
        }
        val instanceId = device.id ?: run {
            toast("无效的产品实例")
            return
        }
        if (!_state.value.isRemoteEntryEnabled(device)) {
            toast("请稍后，正在准备系统中")
            return
        }
        // Any self device that is not YD is sent down the TY channel.
        val apiChannel = if (device.isYdCloudSelf) "yd_cloud_self" else "ty_cloud_self"
        viewModelScope.launch {
            _state.value = _state.value.copy(
                remoteOpeningId = instanceId,
            )
            try {
                val lookup = lookupRemoteDevice(apiChannel, instanceId)
                // The looked-up device id is kept only when non-blank. It is handed to the launch
                // as a fallback for the session data.
                val deviceId = lookup.device?.deviceId?.trim()?.takeIf { it.isNotBlank() }
                if (lookup.device?.isOnline != true) {
                    toast("请稍后，正在准备系统中")
                    return@launch
                }
                val session = if (apiChannel == "yd_cloud_self") {
                    repo.createYdSelfSession(instanceId)
                } else {
                    repo.createTySelfSession(instanceId)
                }
                session.missingRemoteField(deviceId)?.let { message ->
                    toast(message)
                    return@launch
                }
                // The auth pair supplies the token as first and the user id as second.
                val auth = repo.currentAuth() ?: run {
                    toast("请先登录")
                    return@launch
                }
                _effects.emit(
                    CloudEffect.OpenRemote(
                        RemoteDesktopLaunch.fromSessionData(
                            data = session,
                            instanceId = instanceId,
                            apiChannel = apiChannel,
                            token = auth.first,
                            userId = auth.second,
                            deviceIdFallback = deviceId,
                        ),
                    ),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleError(e)
            } finally {
                _state.value = _state.value.copy(remoteOpeningId = null)
            }
        }
    }

    /**
     * Chooses the lookup call by the channel string. The channel must be one of the two values
     * built in openRemote.
     */
    private suspend fun lookupRemoteDevice(
        apiChannel: String,
        instanceId: Int,
    ): CloudSelfLookupData = if (apiChannel == "yd_cloud_self") {
        repo.lookupYdSelfDevice(instanceId)
    } else {
        repo.lookupTySelfDevice(instanceId)
    }

    /**
     * Input is cut to 20 code points for TY-family devices and 30 for others while typing.
     * confirmRename validates the trimmed value again before saving.
     */
    fun updateRenameName(name: String) {
        val dialog = _state.value.renameDialog ?: return
        _state.value = _state.value.copy(
            renameDialog = dialog.copy(
                machineName = truncateRenameInput(name, dialog.device),
            ),
        )
    }

    fun closeRename() {
        val dialog = _state.value.renameDialog ?: return
        if (dialog.submitting) return
        _state.value = _state.value.copy(renameDialog = null)
    }

    fun openSelfReboot(device: CloudMemberProduct) {
        openSelfOperation(device, CloudSelfOperation.REBOOT)
    }

    fun openSelfRebuild(device: CloudMemberProduct) {
        openSelfOperation(device, CloudSelfOperation.REBUILD)
    }

    /**
     * A device already submitting a self operation is rejected. Reboot dialogs start with
     * countdown 0 and can be confirmed at once. Rebuild dialogs start at
     * SelfRebuildCountdownSeconds, and a new countdown job replaces any earlier one.
     */
    private fun openSelfOperation(device: CloudMemberProduct, operation: CloudSelfOperation) {
        if (!supportsSelfActions(device)) return
        if (isSelfOpBusy(device, _state.value.selfOpSubmittingId)) return
        if (!repo.isLoggedIn) {
            toast("请先登录")
            return
        }
        val provider = if (device.isTyCloudSelf) CloudSelfProvider.TY else CloudSelfProvider.YD
        selfOpCountdownJob?.cancel()
        _state.value = _state.value.copy(
            selfOpDialog = CloudSelfOpDialog(
                device = device,
                provider = provider,
                operation = operation,
                countdown = if (operation == CloudSelfOperation.REBUILD) SelfRebuildCountdownSeconds else 0,
            ),
        )
        if (operation == CloudSelfOperation.REBUILD) {
            startSelfOpCountdown()
        }
    }

    fun closeSelfOp() {
        if (_state.value.selfOpDialog?.submitting == true) return
        selfOpCountdownJob?.cancel()
        _state.value = _state.value.copy(selfOpDialog = null)
    }

    /** 确认重启或重置系统：下发远程指令并更新本地状态 */
    fun confirmSelfOp() {
        val dialog = _state.value.selfOpDialog ?: return
        if (dialog.submitting || (dialog.isRebuild && dialog.countdown > 0)) return
        val instanceId = dialog.device.id ?: run {
            toast("无效的产品实例")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(
                selfOpDialog = dialog.copy(submitting = true),
                selfOpSubmittingId = instanceId
            )
            try {
                val isRebuild = dialog.operation == CloudSelfOperation.REBUILD
                when (dialog.provider) {
                    CloudSelfProvider.YD -> {
                        if (isRebuild) repo.rebuildYdSelf(instanceId)
                        else repo.rebootYdSelf(instanceId)
                        markSelfRemoteCoolingDown(instanceId, if (isRebuild) SelfRebuildCooldownMillis else SelfRebootCooldownMillis)
                        applyYdSelfLocalStatus(instanceId, if (isRebuild) "rebuilding" else "rebooting")
                    }
                    CloudSelfProvider.TY -> {
                        if (isRebuild) repo.rebuildTySelf(instanceId)
                        else repo.rebootTySelf(instanceId)
                        markSelfRemoteCoolingDown(instanceId, if (isRebuild) SelfRebuildCooldownMillis else SelfRebootCooldownMillis)
                        applyTySelfLocalStatus(instanceId, if (isRebuild) "Rebuilding" else "Rebooting")
                        // For TY devices the real status is fetched once right away.
                        // startTySelfStatusPolling then keeps polling while the status stays
                        // transient. YD devices keep the locally written status until a later list
                        // or detail load.
                        refreshTySelfStatus(instanceId)
                    }
                }
                toast(if (isRebuild) "重置指令已提交" else "重启指令已提交")
                selfOpCountdownJob?.cancel()
                _state.value = _state.value.copy(selfOpDialog = null)
                startTySelfStatusPolling()
            } catch (e: Exception) {
                handleError(e)
                _state.value.selfOpDialog?.let {
                    _state.value = _state.value.copy(selfOpDialog = it.copy(submitting = false))
                }
            } finally {
                // Clears the busy marker whether the call succeeded or failed, so isSelfOpBusy
                // lets the device be operated again.
                _state.value = _state.value.copy(selfOpSubmittingId = null)
            }
        }
    }

    /** 确认修改名称：云电脑改主机名，天翼改别名，并同步更新列表展示 */
    fun confirmRename() {
        val dialog = _state.value.renameDialog ?: return
        if (dialog.submitting) return
        val trimmedInput = dialog.machineName.trim()
        validateRenameMachineName(trimmedInput, dialog.device)?.let {
            toast(it)
            return
        }
        val instanceId = dialog.device.id ?: run {
            toast("无效的产品实例")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(renameDialog = dialog.copy(submitting = true))
            try {
                val isTyAlias = dialog.device.isTyCloudFamily
                val savedValue = when {
                    isTyAlias -> repo.renameTy(instanceId, trimmedInput)
                    else -> repo.rename(instanceId, trimmedInput)
                }
                val updatedProducts = _state.value.products.map { product ->
                    when {
                        product.id != instanceId -> product
                        // preserveIfUnchanged keeps the old object when the saved name equals the
                        // current one, so the list stays equal and setStateIfChanged publishes
                        // nothing new.
                        isTyAlias -> updateTyProductNickname(product, savedValue).preserveIfUnchanged(product)
                        else -> updateProductMachineName(product, savedValue).preserveIfUnchanged(product)
                    }
                }
                _state.value = _state.value.copy(products = updatedProducts, renameDialog = null)
                toast(if (isTyAlias) "别名修改成功" else "云电脑名称修改成功")
                refreshProductItem(instanceId)
            } catch (e: Exception) {
                handleError(e)
                _state.value.renameDialog?.let {
                    _state.value = _state.value.copy(renameDialog = it.copy(submitting = false))
                }
                // When the error message contains that keyword, the item is also reloaded so the
                // list reflects the server's current name.
                if (e.message?.contains("超时") == true) refreshProductItem(instanceId)
            }
        }
    }

    // ── 续费购买 ─────────────────────────────────────────────────────────────

    fun submitRenew(
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (WechatPayParams) -> AppPayResult,
    ) {
        val dialog = _state.value.renewDialog ?: return
        val instanceId = dialog.device.id ?: run { toast("无效的产品实例"); return }
        val packageId = dialog.selectedPackageId ?: dialog.device.resolvedPackageId ?: run { toast("请选择续费套餐"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(renewDialog = dialog.copy(submitting = true))
            try {
                val checkoutData = repo.checkoutRenew(
                    instanceId,
                    packageId,
                    dialog.payMethod,
                )
                handleCheckoutResult(checkoutData, dialog.payMethod, "续费成功", payAlipay, payWechat)
                _state.value = _state.value.copy(renewDialog = null)
                loadProducts(true)
            } catch (e: Exception) {
                handleError(e)
                _state.value.renewDialog?.let { currentDialog ->
                    _state.value = _state.value.copy(
                        renewDialog = currentDialog.copy(submitting = false),
                    )
                }
            }
        }
    }

    // ── 加购空间 ─────────────────────────────────────────────────────────────

    fun submitDisk(
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (WechatPayParams) -> AppPayResult,
    ) {
        val dialog = _state.value.diskDialog ?: return
        val instanceId = dialog.device.id ?: run { toast("无效的产品实例"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(diskDialog = dialog.copy(submitting = true))
            try {
                val checkoutData = repo.checkoutDisk(
                    instanceId,
                    dialog.addSize,
                    dialog.payMethod,
                )
                handleCheckoutResult(checkoutData, dialog.payMethod, "加购成功", payAlipay, payWechat)
                _state.value = _state.value.copy(diskDialog = null)
                loadProducts(true)
            } catch (e: Exception) {
                handleError(e)
                _state.value.diskDialog?.let { currentDialog ->
                    _state.value = _state.value.copy(diskDialog = currentDialog.copy(submitting = false))
                }
            }
        }
    }

    // ── 申请退款 ─────────────────────────────────────────────────────────────

    fun submitRefund() {
        val dialog = _state.value.refundDialog ?: return
        if (dialog.submitting) return
        val instanceId = dialog.device.id ?: run { toast("无效的产品实例"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(
                refundDialog = dialog.copy(submitting = true),
                refundApplyingId = instanceId,
            )
            try {
                val result = repo.applyRefund(instanceId)
                toast(result.message)
                clearRefundPreviewCache(instanceId)
                _state.value = _state.value.copy(refundDialog = null)
                refreshProfile()
                loadProducts(true)
            } catch (e: Exception) {
                handleError(e)
                _state.value.refundDialog?.let { currentDialog ->
                    _state.value = _state.value.copy(
                        refundDialog = currentDialog.copy(
                            submitting = false,
                        ),
                    )
                }
            } finally {
                // The refund is no longer in progress, whatever the outcome
                _state.value = _state.value.copy(refundApplyingId = null)
            }
        }
    }

    // ========== 辅助状态：用户信息 ==========

    private fun refreshProfile() {
        if (!repo.isLoggedIn) return
        viewModelScope.launch {
            runCatching { userRepo.getUserInfo() }
                .onSuccess {
                    _state.value = _state.value.copy(
                        userAvatar = it.avatar,
                        userMobile = it.mobile
                    )
                }
        }
    }

    /**
     * These two flags gate the renew and data-disk buttons through showRenewButton and
     * showDataDiskButton. If the config request fails, both are turned on.
     */
    private fun loadIosConfig() {
        viewModelScope.launch {
            runCatching { repo.getIosConfig() }
                .onSuccess {
                    _state.value = _state.value.copy(
                        renewEnabled = it.renewVisible,
                        addDiskEnabled = it.addDiskVisible
                    )
                }
                .onFailure {
                    // 失败时默认显示
                    _state.value = _state.value.copy(
                        renewEnabled = true,
                        addDiskEnabled = true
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
        if (existing?.isActive == true) {
            if (!force) return
            existing.cancel()
        }
        // The sequence number is incremented before launching, so even a replaced fetch keeps its
        // own lower number and can be told apart.
        val seq = ++groupFetchSeq
        groupRefreshJob = viewModelScope.launch {
            loadGroups(silent, seq, refreshProductsIfUnchanged, notifyErrors)
        }
    }

    /** 清空分组与云商品缓存，并停止轮询任务 */
    fun clearCloudGroupsAndProducts(groups: List<MallGroup> = emptyList()) {
        productListCache.clear()
        _state.value = _state.value.copy(
            groups = groups,
            activeGroupId = null,
            products = emptyList(),
            initialLoading = false,
            loadingMore = false,
            refreshing = false,
            hasMore = false,
            page = 1,
        )
        syncPollingJob?.cancel()
        tyCloudPollingJob?.cancel()
        selfStatusPollingJob?.cancel()
        selfRemoteCooldownTickerJob?.cancel()
    }

    // Loads a page of products for the active group; stale responses are dropped via listFetchSeq.
    internal fun loadProducts(reset: Boolean, targetPage: Int? = null, silent: Boolean = false) {
        // Without an active group nothing is loaded. When logged out, the list, pagination and
        // cooldowns are cleared instead of calling the server.
        val gid = _state.value.activeGroupId ?: return
        if (!repo.isLoggedIn) {
            setStateIfChanged(
                _state.value.copy(
                    products = emptyList(),
                    refreshing = false,
                    loadingMore = false,
                    hasMore = false,
                    page = 1,
                    total = null,
                    totalPages = null,
                    listFetching = false,
                    selfRemoteCooldowns = emptyMap(),
                )
            )
            selfRemoteCooldownTickerJob?.cancel()
            return
        }
        val mySeq = ++listFetchSeq
        // lastLoadedPage falls back to the page counter, floored at 1: with
        // paginationLoadedPages 0 and page 0, lastLoadedPage is 1 and a plain "next" call loads page 2.
        val lastLoadedPage =
            _state.value.paginationLoadedPages.takeIf { it > 0 } ?: page.coerceAtLeast(1)

        // An explicit target page wins and is floored at 1, so a targetPage of 0 loads page 1. A
        // reset loads page 1. Otherwise the next page after lastLoadedPage is loaded.
        val pageToLoad: Int =
            if (targetPage != null) {
                targetPage.coerceAtLeast(1)
            } else if (reset) {
                1
            } else {
                lastLoadedPage + 1
            }

        val initialLoading = _state.value.initialLoading

        // Products stay on screen during the request when the caller asked for a silent load or
        // some products are already shown.
        val keepVisibleDuringRequest = silent || _state.value.products.isNotEmpty()


        // With products visible, moving to another page shows loadingMore, while reloading the
        // same page non-silently shows refreshing. For example, at lastLoadedPage 2, a next call
        // loads page 3 and sets loadingMore. A silent reload of page 2 after the first load
        // touches no loading flags at all.
        val pageTransitionPending =
            keepVisibleDuringRequest && pageToLoad != lastLoadedPage
        val showPaginationUi =
            keepVisibleDuringRequest && pageToLoad == lastLoadedPage && !silent
        val omitBackgroundLoadingFlags = silent && !initialLoading && (pageToLoad == lastLoadedPage)
        val applyVisibleUpdate = !omitBackgroundLoadingFlags
        loading = true

        if (applyVisibleUpdate) {
            // A reset with items visible keeps page, total and totalPages, so the pager does not
            // jump while the request runs. A reset with nothing visible starts from page 1 and
            // clears the totals.
            if (reset) {
                setStateIfChanged(
                    _state.value.copy(
                        refreshing = keepVisibleDuringRequest && !silent,
                        page = if (keepVisibleDuringRequest) _state.value.page else 1,
                        total = if (keepVisibleDuringRequest) _state.value.total else null,
                        totalPages = if (keepVisibleDuringRequest) _state.value.totalPages else null,
                        listFetching = true,
                        loadingMore = false,
                    )
                )
            } else {
                setStateIfChanged(
                    _state.value.copy(
                        refreshing = showPaginationUi,
                        listFetching = true,
                        loadingMore = pageTransitionPending,
                    )
                )
            }
        }

        // Publishing happens in two phases. The plain list is applied first, then detail
        // enrichment runs for every item. Between suspensions the request is checked again against
        // the sequence number and the group, and the enriched list is applied only if the page has
        // not changed in the meantime.
        viewModelScope.launch {
            try {
                val data = repo.getProducts(gid, pageToLoad, pageSize)
                if (!isCurrentListRequest(mySeq, gid)) return@launch
                // Items tagged for another group are dropped, and items of a TY group get default
                // open type and channel values.
                var items = filterByGroup(data.list ?: emptyList(), gid).map { it.enrichFromGroup(gid) }
                if (!isCurrentListRequest(mySeq, gid)) return@launch
                items = mergeIncomingProductList(items)
                val paginationFromResponse =
                    normalizeCloudProductPagination(data, pageToLoad, items.size)

                if (!isCurrentListRequest(mySeq, gid)) return@launch
                applyVisibleProductList(items, paginationFromResponse)
                refreshTySelfStatusesOnce(items)
                loadYdLabels(items)

                val enrichedItems = enrichProducts(items, gid)

                if (!isCurrentListRequest(mySeq, gid)) return@launch
                if (_state.value.page != paginationFromResponse.page) return@launch
                val outbound = mergeIncomingProductList(enrichedItems)
                setStateIfChanged(
                    _state.value.copy(
                        products = outbound,
                    )
                )
                // The cache snapshot is refreshed with the enriched list, so a later group switch
                // restores full details.
                stashCurrentGroupCache()
                syncSelfRemoteCooldowns()
                refreshTySelfStatusesOnce(outbound)
            } catch (e: Exception) {
                // A failed request that has already been superseded is ignored entirely, so its
                // error is neither shown nor allowed to change the list.
                if (!isCurrentListRequest(mySeq, gid)) return@launch
                handleError(e)
                // The list is cleared only for a reset that had nothing visible. Otherwise the
                // products already shown stay, and only the loading flags are turned off.
                if (reset && !keepVisibleDuringRequest) {
                    setStateIfChanged(
                        _state.value.copy(
                            products = emptyList(),
                            page = 1,
                            total = null,
                            totalPages = null,
                            selfRemoteCooldowns = pruneSelfRemoteCooldowns(_state.value.selfRemoteCooldowns),
                        )
                    )
                }
                setStateIfChanged(
                    _state.value.copy(
                        refreshing = false, loadingMore = false,
                        hasMore = if (reset && !keepVisibleDuringRequest) false else _state.value.hasMore,
                        listFetching = false,
                    )
                )
            } finally {
                // Only the latest request clears the loading flags. An older request finishing
                // later cannot hide the spinner of a newer one.
                if (mySeq == listFetchSeq) {
                    loading = false
                    if (applyVisibleUpdate) {
                        setStateIfChanged(
                            _state.value.copy(
                                listFetching = false,
                                loadingMore = false,
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Applies a fetched page. Unchanged items keep their old instances, the products field is
     * replaced only when the list fingerprint differs, and pagination always comes from the
     * response. Each poller and the ticker is then restarted against the new list, and each
     * decides for itself whether it has work to do.
     */
    private fun applyVisibleProductList(items: List<CloudMemberProduct>, pg: CloudProductPagination) {
        page = pg.page
        val prev = _state.value
        val mergedProducts = preserveProductReferences(prev.products, items)
        val productsChanged = cloudProductListChanged(
            prev,
            mergedProducts,
            pg.page,
            pg.pageSize,
            pg.hasMore,
            pg.total,
            pg.totalPages,
        )
        setStateIfChanged(
            prev.copy(
                products = if (productsChanged) mergedProducts else prev.products,
                initialLoading = false,
                refreshing = false,
                hasMore = pg.hasMore,
                page = pg.page,
                pageSize = pg.pageSize,
                total = pg.total,
                totalPages = pg.totalPages,
                listFetching = false,
                loadingMore = false,
            )
        )
        stashCurrentGroupCache()
        syncSelfRemoteCooldowns()
        startYdPhoneSyncPolling()
        startTyCloudSyncPolling()
        startTySelfStatusPolling()
        startSelfRemoteCooldownTicker()
    }

    /** State for switching to [groupId]: the cached list if any, otherwise an empty first page. */
    private fun cachedStateForGroup(groupId: Int, cached: CloudGroupListCache?): CloudUiState {
        val s = _state.value
        if (cached != null) {
            return s.copy(
                activeGroupId = groupId,
                products = cached.products,
                refreshing = false,
                hasMore = cached.hasMore,
                page = cached.page,
                pageSize = cached.pageSize,
                total = cached.total,
                totalPages = cached.totalPages,
                listFetching = true,
                loadingMore = false,
            )
        }
        val group = s.groups.firstOrNull { it.id == groupId }
        return s.copy(
            activeGroupId = groupId,
            products = emptyList(),
            hasMore = false,
            page = 1,
            total = group?.instanceCount,
            totalPages = null,
            listFetching = true,
            loadingMore = false,
        )
    }

    internal fun stashCurrentGroupCache() {
        val gid = _state.value.activeGroupId ?: return
        val s = _state.value
        // Skipped while the list is empty and still loading, so a pending switch does not
        // overwrite a good cached list with an empty one.
        if (s.products.isEmpty() && s.listFetching) return
        productListCache[gid] = CloudGroupListCache(
            products = s.products,
            page = s.page,
            pageSize = s.pageSize,
            hasMore = s.hasMore,
            total = s.total,
            totalPages = s.totalPages,
        )
    }

    internal fun restoreGroupCache(groupId: Int): CloudGroupListCache? = productListCache[groupId]

    /**
     * Each incoming item with an id already in the list is merged over the previous item, so
     * fields the list response omits keep their earlier detail values. New items and items without
     * an id pass through unchanged.
     */
    private fun mergeIncomingProductList(incoming: List<CloudMemberProduct>): List<CloudMemberProduct> {
        val byId = _state.value.products.mapNotNull { p -> p.id?.let { it to p } }.toMap()
        return incoming.map { fresh ->
            val id = fresh.id ?: return@map fresh
            val prev = byId[id] ?: return@map fresh
            mergeProductDetail(prev, fresh).preserveIfUnchanged(prev)
        }
    }

    /**
     * Returns next, but with every item equal to the current one replaced by that current
     * instance. This keeps unchanged items identical across loads.
     */
    private fun preserveProductReferences(
        current: List<CloudMemberProduct>,
        next: List<CloudMemberProduct>,
    ): List<CloudMemberProduct> {
        val byId = current.mapNotNull { p -> p.id?.let { it to p } }.toMap()
        return next.map { fresh ->
            val id = fresh.id ?: return@map fresh
            val prev = byId[id] ?: return@map fresh
            if (fresh == prev) prev else fresh
        }
    }

    /** Publishes [next] only when it differs from the current state. */
    internal fun setStateIfChanged(next: CloudUiState) {
        if (_state.value != next) {
            _state.value = next
        }
    }

    /**
     * Reads the first present alias for each field. For example, page 2, pageSize 5 and total 12
     * give hasMore true (10 < 12), while page 3 gives false (15 < 12 fails). With no counts at
     * all, a full page of 5 items counts as having more.
     */
    private fun normalizeCloudProductPagination(
        data: CloudMemberProductsData,
        requestedPage: Int,
        listCount: Int,
    ): CloudProductPagination {
        val pag = data.pagination
        // Page and page size are floored at 1. Totals are taken from the first non-negative
        // candidate, so a reported -1 is skipped in favour of the next alias.
        val page = (pag?.page ?: pag?.currentPage ?: requestedPage).coerceAtLeast(1)
        val pageSize = (pag?.pageSize ?: pag?.perPage ?: this.pageSize).coerceAtLeast(1)
        val total = listOfNotNull(
            pag?.total,
            pag?.totalCount,
            pag?.count,
            data.total,
        ).firstOrNull { it >= 0 }
        val totalPages = listOfNotNull(
            pag?.totalPages,
            pag?.totalPage,
            pag?.lastPage,
            pag?.pages,
        ).firstOrNull { it >= 0 }
        val hasMore = when {
            pag?.hasMore != null -> pag.hasMore!!
            totalPages != null -> page < totalPages
            total != null -> page * pageSize < total
            else -> listCount >= pageSize
        }
        return CloudProductPagination(
            page = page,
            pageSize = pageSize,
            total = total,
            totalPages = totalPages,
            hasMore = hasMore,
        )
    }

    /**
     * Both checks are needed. A newer request changes the sequence number, and a group switch
     * changes activeGroupId even before the new request starts.
     */
    private fun isCurrentListRequest(seq: Int, groupId: Int): Boolean =
        seq == listFetchSeq && _state.value.activeGroupId == groupId

    /**
     * Detail loads run concurrently, one per item, and the call waits for all of them. Inside
     * coroutineScope one failure cancels the rest and propagates to loadProducts' catch. The
     * result is filtered again because details can report a different group.
     */
    private suspend fun enrichProducts(
        items: List<CloudMemberProduct>,
        activeGroupId: Int?,
    ): List<CloudMemberProduct> = coroutineScope {
        val enriched = items.map { item ->
            async { enrichProductDetail(item, activeGroupId) }
        }.awaitAll()
        filterByGroup(enriched, activeGroupId)
    }

    /**
     * Only null fields are filled, and only for TY groups. For example, an item with openType null
     * in a TY group gets "api" and "ty_cloud". In any other group the item is returned unchanged.
     */
    internal fun CloudMemberProduct.enrichFromGroup(groupId: Int?): CloudMemberProduct {
        val isTy = isTyCloudGroup(groupId)
        return copy(
            openType = openType ?: if (isTy) "api" else null,
            apiChannel = apiChannel ?: if (isTy) "ty_cloud" else null,
        )
    }

    /**
     * A group counts as TY when its display name contains the fixed keyword. A null id, or an id
     * missing from the loaded groups, returns false.
     */
    private fun isTyCloudGroup(groupId: Int?): Boolean {
        if (groupId == null) return false
        return _state.value.groups.any {
            it.id == groupId && it.displayName.contains("天翼")
        }
    }

    /**
     * Requests label maps only for product ids not already loaded, each id once. The results are
     * added to the existing map rather than replacing it.
     */
    private suspend fun loadYdLabels(items: List<CloudMemberProduct>) {
        val ids = items.mapNotNull { it.resolvedProductId }
            .distinct()
            .filter { !_state.value.ydLabelMaps.containsKey(it) }
        if (ids.isEmpty()) return
        val loaded = coroutineScope { loadYdLabelMaps(ids, this@CloudViewModel) }
        _state.value = _state.value.copy(ydLabelMaps = _state.value.ydLabelMaps + loaded)
    }

    /**
     * Items without a resolved group id are kept in every group. Only items explicitly tagged with
     * another group are removed.
     */
    private fun filterByGroup(items: List<CloudMemberProduct>, groupId: Int?): List<CloudMemberProduct> {
        if (groupId == null) return items
        return items.filter { item ->
            item.resolvedGroupId == null || item.resolvedGroupId == groupId
        }
    }

    // Serves a fresh cached preview, and returns the cached one while a load for the same instance is running.
    private suspend fun loadRefundPreview(device: CloudMemberProduct, force: Boolean, silent: Boolean): CloudRefundPreviewData? {
        val instanceId = device.id ?: return null
        if (instanceId <= 0) return null

        val cached = _state.value.refundPreviewByInstanceId[instanceId]
        if (!force && cached != null && cached.isFresh()) return cached.data
        if (!force && instanceId in _state.value.refundPreviewLoadingIds) return cached?.data

        _state.value = _state.value.copy(refundPreviewLoadingIds = _state.value.refundPreviewLoadingIds + instanceId)
        return try {
            val result = repo.previewRefund(instanceId)
            _state.value = _state.value.copy(
                refundPreviewByInstanceId = _state.value.refundPreviewByInstanceId + (instanceId to CloudRefundPreviewCache(result))
            )
            result
        } catch (e: Exception) {
            if (!silent) handleError(e)
            null
        } finally {
            _state.value = _state.value.copy(refundPreviewLoadingIds = _state.value.refundPreviewLoadingIds - instanceId)
        }
    }

    private fun clearRefundPreviewCache(instanceId: Int) {
        _state.value = _state.value.copy(
            refundPreviewByInstanceId = _state.value.refundPreviewByInstanceId - instanceId,
            refundPreviewLoadingIds = _state.value.refundPreviewLoadingIds - instanceId,
        )
    }

    /**
     * Instance and package are captured at launch. The result is applied only if the dialog still
     * shows the same device and package. The selected pay method is kept when it is among the new
     * methods, and otherwise replaced by defaultPayMethod.
     */
    private fun previewRenew() {
        val dlg = _state.value.renewDialog ?: return
        val instanceId = dlg.device.id ?: return
        val packageId = dlg.selectedPackageId ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(renewDialog = _state.value.renewDialog?.copy(previewLoading = true))
            try {
                val result = repo.previewRenew(instanceId, packageId)
                if (_state.value.renewDialog?.let { it.device.id == instanceId && it.selectedPackageId == packageId } != true) return@launch
                val methods = parsePayMethods(result.payMethods)
                _state.value = _state.value.copy(
                    renewDialog = _state.value.renewDialog?.copy(
                        previewLoading = false,
                        preview = result,
                        payMethods = methods,
                        payMethod = _state.value.renewDialog?.payMethod?.takeIf { it in methods } ?: defaultPayMethod(methods),
                    )
                )
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(
                    renewDialog = _state.value.renewDialog?.copy(previewLoading = false)
                )
            }
        }
    }

    /**
     * Follows previewRenew, with the requested size acting as the match key instead of the
     * package.
     */
    private fun previewDisk() {
        val dlg = _state.value.diskDialog ?: return
        val instanceId = dlg.device.id ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(diskDialog = _state.value.diskDialog?.copy(previewLoading = true))
            try {
                // Uses addSize as it was when the preview started; the answer is dropped if the
                // dialog has changed since.
                val result = repo.previewDisk(instanceId, dlg.addSize)
                if (_state.value.diskDialog?.let { it.device.id == instanceId && it.addSize == dlg.addSize } != true) return@launch
                val methods = parsePayMethods(result.payMethods)
                _state.value = _state.value.copy(
                    diskDialog = _state.value.diskDialog?.copy(
                        previewLoading = false,
                        preview = result,
                        payMethods = methods,
                        payMethod = _state.value.diskDialog?.payMethod?.takeIf { it in methods } ?: defaultPayMethod(methods),
                    )
                )
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(
                    diskDialog = _state.value.diskDialog?.copy(previewLoading = false)
                )
            }
        }
    }

    /**
     * 处理下单结果：按支付方式发起支付，再轮询订单状态。
     */
    private suspend fun handleCheckoutResult(
        data: CloudCheckoutData,
        method: String,
        successMessage: String,
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (WechatPayParams) -> AppPayResult,
    ) {
        val orderNo = data.orderNo
        if (orderNo != null) _state.value = _state.value.copy(pendingOrderNo = orderNo)
        if (method == "yundou" || data.isPaid()) {
            if (orderNo == null || pollOrder(orderNo, 3)) {
                toast(successMessage)
                _state.value = _state.value.copy(pendingOrderNo = null)
            } else {
                throw IllegalStateException("云豆支付未完成")
            }
            return
        }
        // Alipay receives the order string, or an empty string when none is given. An unknown
        // method becomes a failed result, so the failure branch below shows its message.
        val result = when (method) {
            "alipay" -> payAlipay(data.orderStr.orEmpty())
            "wechat" -> {
                val params = data.payParams
                if (params == null) {
                    toast("缺少微信支付参数")
                    return
                }
                payWechat(params)
            }
            else -> AppPayResult(false, message = "暂不支持该支付方式")
        }
        when {
            !result.success -> {
                toast(result.message ?: if (result.cancelled) "已取消支付" else "支付未完成")
                // Two more checks follow a failed or cancelled payment; the outcome is ignored and
                // pendingOrderNo stays set.
                if (orderNo != null) pollOrder(orderNo, attempts = 2)
            }
            // Without an order number a successful payment cannot be checked, so the same timeout
            // message is shown.
            orderNo == null -> toast("查单超时，请稍后查看订单状态")
            pollOrder(orderNo) -> {
                toast(successMessage)
                _state.value = _state.value.copy(pendingOrderNo = null)
            }
            else -> toast("查单超时，请稍后查看订单状态")
        }
    }

    /** 最多轮询 attempts 次订单，支付成功时返回 true。 */
    private suspend fun pollOrder(orderNo: String, attempts: Int = 15): Boolean {
        repeat(attempts) {
            val order = runCatching { repo.queryOrder(orderNo) }.getOrNull()
            if (order != null && order.isPaid) return true
            delay(1500)
        }
        return false
    }

    // Polls products that are still syncing until none are left.
    private fun startYdPhoneSyncPolling() {
        syncPollingJob?.cancel()
        val syncingIds = _state.value.products
            .filter { isYdPhoneSyncing(it) }
            .mapNotNull { it.id }
        if (syncingIds.isEmpty()) return
        syncPollingJob = viewModelScope.launch {
            delay(5000L)
            while (true) {
                val syncingIds = _state.value.products
                    .filter { isYdPhoneSyncing(it) }
                    .mapNotNull { it.id }
                if (syncingIds.isEmpty()) break
                syncingIds.forEach { id -> refreshProductItem(id) }
                delay(5000L)
            }
        }
    }

    /**
     * Works like the YD phone poller, but on a 45 s interval and selected by isTyCloudSyncing.
     */
    private fun startTyCloudSyncPolling() {
        tyCloudPollingJob?.cancel()
        val syncingIds = _state.value.products
            .filter { isTyCloudSyncing(it) }
            .mapNotNull { it.id }
        if (syncingIds.isEmpty()) return
        tyCloudPollingJob = viewModelScope.launch {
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

    /**
     * Polls only TY self products whose status key is transient, every 5 s. It stops once every
     * such product has settled.
     */
    private fun startTySelfStatusPolling() {
        selfStatusPollingJob?.cancel()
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
     * Fetches the status once for every TY self product, one at a time. A failed fetch leaves that
     * item as it was.
     */
    private suspend fun refreshTySelfStatusesOnce(items: List<CloudMemberProduct>) {
        items.forEach { product ->
            val productId = product.id ?: return@forEach
            if (product.isTyCloudSelf) refreshTySelfStatus(productId)
        }
    }

    // ── Self Remote state ────────────────────────────────────────

    private fun startSelfRemoteCooldownTicker() {
        selfRemoteCooldownTickerJob?.cancel()
        val firstWake = nextSelfRemoteCooldownWakeMillis()
        if (firstWake == null) return
        selfRemoteCooldownTickerJob = viewModelScope.launch {
            while (true) {
                val now = System.currentTimeMillis()
                val wakeAt = nextSelfRemoteCooldownWakeMillis(now) ?: return@launch
                val delayMs = maxOf(wakeAt - now, SelfRemoteCooldownTickMillis)
                delay(delayMs)
                val tick = System.currentTimeMillis()
                val pruned = pruneSelfRemoteCooldowns(_state.value.selfRemoteCooldowns, tick)
                setStateIfChanged(_state.value.copy(selfRemoteCooldowns = pruned, selfRemoteCooldownTickMillis = tick))
            }
        }
    }

    /**
     * Drops expired cooldown entries against the current time and publishes only when something
     * was removed.
     */
    private fun syncSelfRemoteCooldowns() {
        val previous = _state.value.selfRemoteCooldowns
        val pruned = pruneSelfRemoteCooldowns(previous)
        if (pruned != previous) {
            setStateIfChanged(_state.value.copy(selfRemoteCooldowns = pruned))
        }
    }

    /**
     * Takes the earliest cooldown end still ahead, counting only products that show a remote
     * button. It includes new-product cooldowns derived from open time, which are not stored in
     * the map.
     */
    private fun nextSelfRemoteCooldownWakeMillis(
        now: Long = System.currentTimeMillis()
    ): Long? {
        val cooldowns = _state.value.selfRemoteCooldowns
        return _state.value.products.mapNotNull { product ->
            selfRemoteCooldownUntil(product, cooldowns)
                .takeIf { showRemoteButton(product) && it > now }
        }.minOrNull()
    }

    /**
     * withRemoteCooldown never shortens an existing block. For example, with 200 s left, a 180 s
     * reboot cooldown keeps the 200 s end. The ticker is restarted so it wakes for the new end.
     */
    private fun markSelfRemoteCoolingDown(instanceId: Int, cooldownMillis: Long) {
        val now = System.currentTimeMillis()
        val next = (_state.value.selfRemoteCooldowns[instanceId] ?: CloudSelfRemoteState()).withRemoteCooldown(
            nowMillis = now,
            cooldownMillis = cooldownMillis,
        )
        setStateIfChanged(
            _state.value.copy(
                selfRemoteCooldowns = _state.value.selfRemoteCooldowns + (instanceId to next),
                selfRemoteCooldownTickMillis = now,
            )
        )
        startSelfRemoteCooldownTicker()
    }

    private fun transientTySelfProductIds(): List<Int> =
        _state.value.products.mapNotNull { product ->
            product.id?.takeIf {
                product.isTyCloudSelf && isSelfStatusTransient(tySelfStatusKey(product.tyCloudInfo))
            }
        }

    /**
     * Failures and null answers are ignored, so the item keeps its last known status.
     */
    private suspend fun refreshTySelfStatus(instanceId: Int) {
        val data = runCatching { repo.getTySelfStatus(instanceId) }.getOrNull() ?: return
        applyTySelfStatus(instanceId, data)
    }

    /**
     * The detail group comes from the item's resolved group, else the active group, else 0. The
     * detail is merged over the current item and given TY defaults. An item no longer in the list
     * is left out.
     */
    private suspend fun refreshProductItem(instanceId: Int) {
        val existing = _state.value.products.find { it.id == instanceId }
        val active = _state.value.activeGroupId
        val groupId = existing?.let { resolveCloudDetailGroupId(it, active) }
            ?: active
            ?: 0
        val detail = runCatching { repo.getProductDetail(groupId, instanceId) }.getOrNull() ?: return
        setStateIfChanged(_state.value.copy(products = _state.value.products.map { current ->
            if (current.id != instanceId) return@map current
            mergeProductDetail(current, detail).enrichFromGroup(active).preserveIfUnchanged(current)
        }))
        syncSelfRemoteCooldowns()
        startSelfRemoteCooldownTicker()
    }

    /** Returns the previous instance when the refreshed item is equal to it. */
    private fun CloudMemberProduct.preserveIfUnchanged(previous: CloudMemberProduct): CloudMemberProduct =
        if (this == previous) previous else this

    /**
     * Detail values win, and each listed field falls back to the list item when the detail leaves
     * it null. Fields not listed here are taken from detail alone.
     */
    internal fun mergeProductDetail(
        item: CloudMemberProduct,
        detail: CloudMemberProduct
    ): CloudMemberProduct = detail.copy(
        id = detail.id ?: item.id,
        productId = detail.productId ?: item.productId,
        groupId = detail.groupId ?: item.groupId,
        productGroupId = detail.productGroupId ?: item.productGroupId,
        productName = detail.productName ?: item.productName,
        renewPackages = detail.renewPackages ?: item.renewPackages,
        cpu = detail.cpu ?: item.cpu,
        ram = detail.ram ?: item.ram,
        memory = detail.memory ?: item.memory,
        sysDisk = detail.sysDisk ?: item.sysDisk,
        disk = detail.disk ?: item.disk,
        order = detail.order ?: item.order,
        product = detail.product ?: item.product,
        ydPhoneInfo = detail.ydPhoneInfo ?: item.ydPhoneInfo,
        ydInfo = detail.ydInfo ?: item.ydInfo,
        tyCloudInfo = detail.tyCloudInfo ?: item.tyCloudInfo,
        thirdFields = detail.thirdFields ?: item.thirdFields,
        exceptionReason = detail.exceptionReason ?: item.exceptionReason,
        openType = detail.openType ?: item.openType,
        apiChannel = detail.apiChannel ?: item.apiChannel,
        canAddDiskFlag = detail.canAddDiskFlag ?: item.canAddDiskFlag,
        dataDiskText = detail.dataDiskText ?: item.dataDiskText,
        dataDiskGb = detail.dataDiskGb ?: item.dataDiskGb,
        extraDataDiskGb = detail.extraDataDiskGb ?: item.extraDataDiskGb,
    )

    /**
     * Pagination as normalized from a product response. It is consumed by applyVisibleProductList
     * and by the page check in loadProducts.
     */
    private data class CloudProductPagination(
        val page: Int,
        val pageSize: Int,
        val total: Int?,
        val totalPages: Int?,
        val hasMore: Boolean
    )

    /**
     * Writes the name both to machineName and to ydInfo machine_name, so openRename, which reads
     * ydInfo first, prefills the new name.
     */
    private fun updateProductMachineName(product: CloudMemberProduct, name: String): CloudMemberProduct {
        val nextYdInfo = (product.ydInfo ?: emptyMap()).toMutableMap().apply {
            put("machine_name", name)
        }
        return product.copy(
            machineName = name,
            ydInfo = nextYdInfo
        )
    }

    /**
     * Creates a TyCloudInfo when the product had none, so the nickname can still be stored.
     */
    private fun updateTyProductNickname(product: CloudMemberProduct, name: String): CloudMemberProduct {
        return product.copy(
            tyCloudInfo = (product.tyCloudInfo ?: TyCloudInfo()).copy(nickname = name)
        )
    }

    /**
     * "rebuilding" gets one fixed display text, and any other status gets the other. Both go into
     * ydInfo next to machine_status.
     */
    private fun applyYdSelfLocalStatus(instanceId: Int, status: String) {
        val localText = if (status == "rebuilding") "\u91cd\u7f6e\u4e2d" else "\u91cd\u542f\u4e2d"
        val current = _state.value
        setStateIfChanged(current.copy(products = current.products.map { product ->
            if (product.id != instanceId) product
            else {
                val nextYdInfo = (product.ydInfo ?: emptyMap()).toMutableMap().apply {
                    put("machine_status", status)
                    put("machine_status_text", localText)
                }
                product.copy(ydInfo = nextYdInfo).preserveIfUnchanged(product)
            }
        }))
    }

    /**
     * Sets both status fields to the same value. The display text is picked by a case-insensitive
     * comparison with "Rebuilding".
     */
    private fun applyTySelfLocalStatus(instanceId: Int, status: String) {
        val current = _state.value
        setStateIfChanged(current.copy(products = current.products.map { product ->
            if (product.id != instanceId) product
            else product.copy(
                tyCloudInfo = (product.tyCloudInfo ?: TyCloudInfo()).copy(
                    cloudStatus = status,
                    status = status,
                    cloudStatusText = if (status.equals("Rebuilding", true)) "\u91cd\u7f6e\u4e2d" else "\u91cd\u542f\u4e2d"
                )
            ).preserveIfUnchanged(product)
        }))
    }

    /**
     * Top-level status fields win over the nested info. cloudStatus prefers data.cloudStatus, then
     * data.status, while status prefers the reverse. For example, data.status "Running" with no
     * cloudStatus sets both fields to "Running".
     */
    private fun applyTySelfStatus(instanceId: Int, data: CloudSelfStatusData) {
        val current = _state.value
        setStateIfChanged(current.copy(products = current.products.map { product ->
            if (product.id != instanceId) product
            else {
                val merged = mergeTyCloudInfo(product.tyCloudInfo, data.tyCloudInfo)
                product.copy(
                    tyCloudInfo = merged.copy(
                        cloudStatus = data.cloudStatus ?: data.status ?: merged.cloudStatus,
                        status = data.status ?: data.cloudStatus ?: merged.status,
                        cloudStatusText = data.cloudStatusText ?: data.statusText ?: merged.cloudStatusText,
                        statusText = data.statusText ?: merged.statusText,
                        manageStatus = data.manageStatus ?: merged.manageStatus
                    )
                ).preserveIfUnchanged(product)
            }
        }))
    }

    /**
     * A null incoming value returns the current info, or an empty one. Otherwise each non-null
     * incoming field overrides the current field.
     */
    private fun mergeTyCloudInfo(current: TyCloudInfo?, incoming: TyCloudInfo?): TyCloudInfo {
        val base = current ?: TyCloudInfo()
        val next = incoming ?: return base
        return base.copy(
            orderNo = next.orderNo ?: base.orderNo,
            desktopName = next.desktopName ?: base.desktopName,
            nickname = next.nickname ?: base.nickname,
            cpu = next.cpu ?: base.cpu,
            memory = next.memory ?: base.memory,
            desktopOid = next.desktopOid ?: base.desktopOid,
            osName = next.osName ?: base.osName,
            osType = next.osType ?: base.osType,
            vpcName = next.vpcName ?: base.vpcName,
            userName = next.userName ?: base.userName,
            createTime = next.createTime ?: base.createTime,
            expireTime = next.expireTime ?: base.expireTime,
            desktopSynced = next.desktopSynced ?: base.desktopSynced,
            deskReady = next.deskReady ?: base.deskReady,
            cloudStatus = next.cloudStatus ?: base.cloudStatus,
            status = next.status ?: base.status,
            cloudStatusText = next.cloudStatusText ?: base.cloudStatusText,
            statusText = next.statusText ?: base.statusText,
            manageStatus = next.manageStatus ?: base.manageStatus,
            canAddDisk = next.canAddDisk ?: base.canAddDisk,
            dataDiskText = next.dataDiskText ?: base.dataDiskText,
            dataDiskGb = next.dataDiskGb ?: base.dataDiskGb
        )
    }

    // Counts the rebuild dialog down once per second until it closes or reaches zero.
    private fun startSelfOpCountdown() {
        selfOpCountdownJob = viewModelScope.launch {
            while (true) {
                delay(1_000)
                val dlg = _state.value.selfOpDialog
                if (dlg == null || !dlg.isRebuild || dlg.countdown <= 0) {
                    break
                }
                _state.value = _state.value.copy(
                    selfOpDialog = dlg.copy(countdown = dlg.countdown - 1)
                )
            }
        }
    }

    /**
     * Length is counted in code points, so a character outside the BMP counts once. TY-family
     * names must be 1 to 20 characters drawn only from the CJK range in the regex, ASCII letters
     * and digits. Other names only need 1 to 30 characters.
     */
    private fun validateRenameMachineName(name: String, device: CloudMemberProduct): String? {
        val normalized = name.trim()
        val length = normalized.codePointCount(0, normalized.length)
        return if (length == 0) {
            if (device.isTyCloudFamily) "别名不能为空" else "\u4e91\u7535\u8111\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a"
        } else if (device.isTyCloudFamily) {
            when {
                length > 20 -> "别名不能超过20个字符"
                !normalized.matches(Regex("^[\\u4e00-\\u9fa5a-zA-Z0-9]+$")) -> "别名只能包含数字、字母、汉字"
                else -> null
            }
        } else {
            if (length > 30) "\u4e91\u7535\u8111\u540d\u79f0\u4e0d\u80fd\u8d85\u8fc730\u4e2a\u5b57\u7b26" else null
        }
    }

    /**
     * Cuts at a code-point offset, so a surrogate pair is never split. For example, 31 characters
     * for a non-TY device are cut to the first 30.
     */
    private fun truncateRenameInput(name: String, device: CloudMemberProduct): String {
        val maxLength = if (device.isTyCloudFamily) 20 else 30
        if (name.codePointCount(0, name.length) <= maxLength) return name
        val endIndex = name.offsetByCodePoints(0, maxLength)
        return name.substring(0, endIndex)
    }

    data class PackageSelection(
        val packageItem: CloudRenewPackage,
        val effectiveDays: String
    )

    data class CloudAddressOption(
        val key: String,
        val label: String,
        val value: String
    )

    data class CloudPage(
        val list: List<CloudMemberProduct>,
        val listCount: Int,
        val total: Int,
        val page: Int,
        val pageSize: Int,
        val usePage: Boolean
    )

    data class CloudDetailView(
        val item: CloudMemberProduct,
        val fileList: CloudPage
    )

    // Helpers for labels and for normalising and filtering payment method data.
    companion object {
        /**
         * Number of seconds a rebuild dialog waits before it can be confirmed.
         */
        private const val SelfRebuildCountdownSeconds = 7
        /**
         * Order used whenever pay methods cannot be read from a preview, or none of them is
         * enabled.
         */
        private val DefaultAppPayMethods = listOf("wechat", "alipay", "yundou")

        /**
         * For example, displayName "Monthly" with displayPrice "30" gives "Monthly ¥30". Without a
         * price only the name is returned.
         */
        fun packageLabel(pkg: CloudRenewPackage): String =
            pkg.displayPrice?.let { "${pkg.displayName} ¥$it" } ?: pkg.displayName

        fun payMethodLabel(method: String): String = when (method) {
            "wechat", "wxpay" -> "微信支付"
            "alipay" -> "支付宝支付"
            "yundou" -> "云豆支付"
            else -> method
        }

        /**
         * The preference order is wechat, then alipay, then yundou, then the first listed method.
         * An empty list gives "wechat".
         */
        private fun defaultPayMethod(methods: List<String>): String =
            when {
                "wechat" in methods -> "wechat"
                "alipay" in methods -> "alipay"
                "yundou" in methods -> "yundou"
                else -> methods.firstOrNull() ?: "wechat"
            }

        /**
         * Wechat and alipay must pass the app-channel check. The yundou entry is read as a plain
         * flag, such as a boolean, 1 or "true".
         */
        private fun parsePayMethods(raw: Any?): List<String> {
            val map = payMethodsMap(raw) ?: return DefaultAppPayMethods
            val result = buildList {
                if (isPayMethodEnabledForApp(map["wechat"] ?: map["wxpay"])) add("wechat")
                if (isPayMethodEnabledForApp(map["alipay"])) add("alipay")
                if (isEnabledValue(map["yundou"])) add("yundou")
            }
            // The result is never empty; with nothing enabled it falls back to the default methods.
            return result.ifEmpty { DefaultAppPayMethods }
        }

        /**
         * Accepts either a map keyed by method or a list. A list entry is a method name, taken as
         * enabled, or a detail map named by its first non-blank identifying field. For example,
         * ["wx", "alipay_app"] gives {wechat: true, alipay: true}. An empty result and other
         * shapes give null.
         */
        private fun payMethodsMap(raw: Any?): Map<String, Any?>? {
            return when (raw) {
                is Map<*, *> -> raw.mapKeys { normalizePayMethodKey(it.key.toString()) }
                is List<*> -> buildMap<String, Any?> {
                    raw.forEach { item ->
                        when (item) {
                            is String -> put(normalizePayMethodKey(item), true)
                            is Map<*, *> -> {
                                // First non-blank identifying field names the method.
                                val key = listOf("key", "code", "method", "pay_method", "name", "value")
                                    .firstNotNullOfOrNull { field -> item[field]?.toString()?.takeIf { it.isNotBlank() } }
                                if (key != null) put(normalizePayMethodKey(key), item)
                            }
                        }
                    }
                }.takeIf { it.isNotEmpty() }
                else -> null
            }
        }

        /**
         * Keys are trimmed and lowercased before aliasing. For example, " WXPAY " becomes
         * "wechat", and an unknown key passes through in lowercase.
         */
        private fun normalizePayMethodKey(value: String): String {
            val key = value.trim().lowercase()
            return when (key) {
                "wx", "wxpay", "wechat_app", "wx_app", "wxpay_app" -> "wechat"
                "alipay_app" -> "alipay"
                "balance" -> "yundou"
                else -> key
            }
        }

        /**
         * A plain value is read as a flag. A detail map needs a truthy enabled field, and then a
         * missing channels field, an empty channel list, or any channel equal to "app"
         * (case-insensitive) enables the method.
         */
        private fun isPayMethodEnabledForApp(value: Any?): Boolean {
            val detail = value as? Map<*, *> ?: return isEnabledValue(value)
            if (!isEnabledValue(detail["enabled"])) return false

            val channels = detail["channels"] ?: return true
            return when (channels) {
                is List<*> -> channels.isEmpty() || channels.any { it.toString().equals("app", true) }
                else -> channels.toString().equals("app", true)
            }
        }

        /**
         * Numbers are truncated before the check, so 1.7 counts as enabled and 2 does not. Strings
         * are trimmed and lowercased, and null or any other type is disabled.
         */
        private fun isEnabledValue(value: Any?): Boolean {
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() == 1
                is String -> value.trim().lowercase() in setOf("1", "true", "yes", "enabled", "app")
                else -> false
            }
        }
    }
}

/**
 * Page size sent with every product request.
 */
internal const val CloudDefaultPageSize = 5
internal const val DefaultCloudGroupKeyword = "移动云"
/**
 * Refund previews cached for this many milliseconds are treated as fresh.
 */
internal const val RefundPreviewCacheMillis = 60_000L
internal const val SelfRebootCooldownMillis = 180_000L
internal const val SelfRebuildCooldownMillis = 240_000L
/**
 * After a self product's open time, remote entry stays blocked for this long;
 * selfNewProductCooldownUntil adds it.
 */
internal const val SelfNewProductCooldownMillis = 240_000L
/**
 * Minimum sleep of the cooldown ticker, so it never wakes more often than once per second.
 */
internal const val SelfRemoteCooldownTickMillis = 1_000L
internal const val CloudGroupRefreshIntervalMillis = 30_000L

/**
 * Compares groups by id, display name, sort and instance count only. A change in any other
 * MallGroup field does not count as a change.
 */
internal fun cloudGroupFingerprint(groups: List<MallGroup>): List<CloudGroupFingerprint> =
    groups.map { group ->
        CloudGroupFingerprint(
            id = group.id,
            name = group.displayName,
            sort = group.sort,
            instanceCount = group.instanceCount,
        )
    }

internal fun cloudGroupsChanged(current: List<MallGroup>, next: List<MallGroup>): Boolean =
    cloudGroupFingerprint(current) != cloudGroupFingerprint(next)

/**
 * The fingerprint carries the full product list, so a change in any product field, or in the
 * pagination values, makes two fingerprints differ.
 */
internal fun cloudProductListFingerprint(
    products: List<CloudMemberProduct>,
    page: Int,
    pageSize: Int,
    hasMore: Boolean,
    total: Int?,
    totalPages: Int?,
): CloudProductListFingerprint =
    CloudProductListFingerprint(
        products = products,
        page = page,
        pageSize = pageSize,
        hasMore = hasMore,
        total = total,
        totalPages = totalPages,
    )

internal fun cloudProductListFingerprint(state: CloudUiState): CloudProductListFingerprint =
    cloudProductListFingerprint(
        products = state.products,
        page = state.page,
        pageSize = state.pageSize,
        hasMore = state.hasMore,
        total = state.total,
        totalPages = state.totalPages,
    )

/**
 * Tells whether a proposed list and pagination differ from what the state currently holds.
 * applyVisibleProductList uses it to avoid replacing an equal product list.
 */
internal fun cloudProductListChanged(
    state: CloudUiState,
    products: List<CloudMemberProduct>,
    page: Int,
    pageSize: Int,
    hasMore: Boolean,
    total: Int?,
    totalPages: Int?,
): Boolean =
    cloudProductListFingerprint(state) != cloudProductListFingerprint(products, page, pageSize, hasMore, total, totalPages)

/**
 * The name is trimmed first. Any name containing the keyword qualifies, an exact match included.
 */
internal fun isMobileCloudGroup(group: MallGroup): Boolean {
    val name = group.displayName.trim()
    return name == DefaultCloudGroupKeyword || name.contains(DefaultCloudGroupKeyword)
}

/**
 * An exact trimmed keyword match is preferred, then any name containing the keyword, then the
 * first group. For example, groups ["Other", "X 移动云"] pick the second one.
 */
internal fun findDefaultCloudGroup(groups: List<MallGroup>): MallGroup? =
    if (groups.isEmpty()) {
        null
    } else {
        groups.firstOrNull { it.displayName.trim() == DefaultCloudGroupKeyword }
            ?: groups.firstOrNull { isMobileCloudGroup(it) }
            ?: groups.firstOrNull()
    }

/**
 * Precedence: the navigation target, then the current group if it is still in the list, then the
 * default group. The result is null only when groups is empty.
 */
internal fun resolveCloudActiveGroupId(
    groups: List<MallGroup>,
    currentGroupId: Int?,
    target: CloudGroupTarget? = null,
): Int? {
    return resolveTargetCloudGroup(groups, target)?.id
        ?: currentGroupId?.takeIf { currentId -> groups.any { it.id == currentId } }
        ?: findDefaultCloudGroup(groups)?.id
}

/**
 * A target id that matches a group wins. An id that matches nothing falls through to the keywords,
 * which are trimmed, lowercased and matched as case-insensitive substrings of group names.
 */
internal fun resolveTargetCloudGroup(
    groups: List<MallGroup>,
    target: CloudGroupTarget?,
): MallGroup? {
    if (target == null || groups.isEmpty()) return null
    target.groupId?.let { targetId ->
        groups.firstOrNull { it.id == targetId }?.let { return it }
    }
    val keywords = target.keywords.map { it.trim().lowercase() }.filter { it.isNotBlank() }
    if (keywords.isEmpty()) return null
    return groups.firstOrNull { group ->
        val name = group.displayName.trim().lowercase()
        keywords.any { keyword -> name.contains(keyword) }
    }
}

/**
 * The item's own resolved group comes first, then the fallback, then 0 when both are null.
 */
internal fun resolveCloudDetailGroupId(item: CloudMemberProduct, fallbackGroupId: Int?): Int =
    item.resolvedGroupId ?: fallbackGroupId ?: 0

/**
 * Extends the block but never shortens it. For example, an end at now+100 s with a 240 s cooldown
 * becomes now+240 s.
 */
internal fun CloudSelfRemoteState.withRemoteCooldown(
    nowMillis: Long,
    cooldownMillis: Long,
): CloudSelfRemoteState =
    copy(cooldownUntilMillis = maxOf(cooldownUntilMillis, nowMillis + cooldownMillis))

/**
 * Entry opens when the cooldown end is at or before now. An item without an id gets Long.MAX_VALUE
 * and so never opens.
 */
internal fun isSelfRemoteEntryEnabled(
    item: CloudMemberProduct,
    cooldowns: Map<Int, CloudSelfRemoteState>,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean = selfRemoteCooldownUntil(item, cooldowns) <= nowMillis

/**
 * The later of the stored cooldown and the new-product cooldown. For a non-self product without a
 * stored entry, both are 0, so entry is always open.
 */
internal fun selfRemoteCooldownUntil(
    item: CloudMemberProduct,
    cooldowns: Map<Int, CloudSelfRemoteState>,
): Long {
    val productId = item.id ?: return Long.MAX_VALUE
    val storedCooldown = cooldowns[productId]?.cooldownUntilMillis ?: 0L
    val newProductCooldown = selfNewProductCooldownUntil(item)
    return maxOf(storedCooldown, newProductCooldown)
}

/**
 * Only YD or TY self products get this cooldown. An item without a parseable open time gets 0,
 * which places no restriction.
 */
internal fun selfNewProductCooldownUntil(item: CloudMemberProduct): Long {
    val isSelfProduct = item.isYdCloudSelf || item.isTyCloudSelf
    if (!isSelfProduct) return 0L
    val openTime = selfOpenTimeMillis(item) ?: return 0L
    return openTime + SelfNewProductCooldownMillis
}

/**
 * Keeps only entries ending strictly after nowMillis, so an entry that ends exactly now is
 * removed.
 */
internal fun pruneSelfRemoteCooldowns(
    cooldowns: Map<Int, CloudSelfRemoteState>,
    nowMillis: Long = System.currentTimeMillis(),
): Map<Int, CloudSelfRemoteState> =
    cooldowns.filterValues { it.cooldownUntilMillis > nowMillis }

/**
 * Candidates are tried in this fixed order, and the first one that parses wins. Unparseable
 * earlier values are skipped rather than ending the search.
 */
private fun selfOpenTimeMillis(item: CloudMemberProduct): Long? {
    val ydInfo = item.ydInfo.orEmpty()
    val candidates = listOf(
        item.startTime,
        item.startTimeText,
        ydInfo.stringValue("start_time"),
        ydInfo.stringValue("start_time_text"),
        ydInfo.stringValue("open_time"),
        ydInfo.stringValue("open_time_text"),
        item.tyCloudInfo?.createTime,
        item.createTime,
        item.createTimeText,
        ydInfo.stringValue("create_time"),
        ydInfo.stringValue("create_time_text"),
        item.createdAt,
    )
    return candidates.firstNotNullOfOrNull { parseCloudTimestampMillis(it) }
}

/**
 * A digits-only value with fewer than 13 digits is taken as seconds. For example, 1700000000
 * becomes 1700000000000, while a 13-digit value is already milliseconds. Other text must start
 * with a date and time separated by '-' or '/' and by spaces or 'T'; anything after the time is
 * ignored.
 */
internal fun parseCloudTimestampMillis(value: String?): Long? {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) return null
    if (raw.matches(Regex("^\\d+$"))) {
        val numeric = raw.toLongOrNull() ?: return null
        // 小于 13 位的数值视为秒级时间戳
        return if (numeric < 1_000_000_000_000L) numeric * 1_000L else numeric
    }

    val normalized = raw
        .replace("/", "-")
        .replace('T', ' ')
    val match = Regex("^(\\d{4}-\\d{1,2}-\\d{1,2})[ ]+(\\d{1,2}:\\d{2}(?::\\d{2})?)").find(normalized)
        ?: return null
    val datePart = match.groupValues[1]
    // A time without seconds, such as 08:30, becomes 08:30:00 before parsing.
    val timePart = match.groupValues[2].let { time ->
        if (time.length == 5) "$time:00" else time
    }
    return runCatching {
        // Non-lenient parsing rejects out-of-range fields such as month 13, and the runCatching
        // turns that rejection into null. The text is read in the device's default time zone.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply {
            isLenient = false
        }.parse("$datePart $timePart")?.time
    }.getOrNull()
}
