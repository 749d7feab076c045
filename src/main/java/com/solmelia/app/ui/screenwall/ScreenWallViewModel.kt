/*
 * Drives a wall of live previews for self-built cloud desktops. The wall's items, selection,
 * dialogs and per-tile preview state all live in one StateFlow, and one-off navigation goes out
 * through a SharedFlow of effects. On resume it checks each item's online status through the
 * repository, then opens a preview session for each online item. Tile renderers report back
 * through onTileStateChange, which smooths short failures and marks offline hosts. While the page
 * is active, a polling loop repeats the status check, the online check and the connect pass.
 * attachStore must run before onResume so that stored items are present when the wall first loads.
 */
package com.solmelia.app.ui.screenwall

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudSelfLookupData
import com.solmelia.app.data.remote.dto.CloudSelfSessionData
import com.solmelia.app.data.remote.dto.CloudSelfStatusData
import com.solmelia.app.data.remote.dto.MallGroup
import com.solmelia.app.data.remote.dto.booleanFromAny
import com.solmelia.app.data.remote.dto.booleanValue
import com.solmelia.app.data.remote.dto.stringValue
import com.solmelia.app.data.repository.CloudRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.remote.RemoteDesktopLaunch
import com.solmelia.app.ui.remote.secureSignalWsUrl
import com.solmelia.app.ui.util.isTyCloudSelfProduct
import com.solmelia.app.ui.util.isYdCloudSelfProduct
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ScreenWallViewModel(
    internal val repo: CloudRepository = ServiceLocator.cloudRepository,
) : BaseViewModel() {

    /**
     * Holds all screen state. Coroutines change it through update {} so their concurrent edits
     * merge instead of overwriting each other.
     */
    private val _state = MutableStateFlow(ScreenWallUiState())
    val state: StateFlow<ScreenWallUiState> = _state.asStateFlow()

    /**
     * With no collector, SharedFlow drops emissions. The buffer of 4 lets emit return without
     * waiting for a slow collector until four effects are queued.
     */
    private val _effects = MutableSharedFlow<ScreenWallEffect>(extraBufferCapacity = 4)
    val effects: SharedFlow<ScreenWallEffect> = _effects.asSharedFlow()

    /**
     * Stays null until attachStore runs. Until then every store?. save is skipped without an
     * error.
     */
    private var store: ScreenWallStore? = null

    /**
     * Only the first store is accepted, so a later call cannot reload stored items over the wall
     * already in memory.
     */
    fun attachStore(store: ScreenWallStore) {
        if (this.store != null) {
            return
        }
        this.store = store
        // An unknown or missing stored id falls back to the default preset.
        // ScreenWallDefaultResolutionId must be in screenWallResolutions, or first throws
        // NoSuchElementException.
        val resolution = screenWallResolutions.firstOrNull { it.id == store.loadResolutionId() }
            ?: screenWallResolutions.first { it.id == ScreenWallDefaultResolutionId }
        _state.update {
            it.copy(
                colsPerRow = store.loadCols(),
                items = store.loadItems(),
                selectedResolution = resolution,
            )
        }
    }

    /**
     * A second resume without a pause does nothing. This keeps previews, loading and the polling
     * loop from running twice.
     */
    fun onResume() {
        if (pageActive) {
            return
        }
        // Previews are torn down before the page is marked active, so each tile left over from
        // before the pause starts again from a reset state.
        disconnectAllPreviews()
        pageActive = true
        // The active flag is reverted when the user is not logged in, so a later resume tries
        // again; polling is not started in this case.
        if (!repo.isLoggedIn) {
            pageActive = false
            toast("请先登录")
            return
        }
        // An empty wall goes through loadWall, which shows the initial loading flag. A wall with
        // stored items refreshes without it.
        if (_state.value.items.isEmpty()) {
            loadWall()
        } else {
            resumeWall()
        }
        startPolling()
    }

    fun onPause() {
        if (!pageActive) {
            return
        }
        // The flag is cleared first so that connectOnlineDevices and the poll loop stop opening
        // previews. Items are saved last, after online flags have been reset by the teardown.
        pageActive = false
        stopPolling()
        disconnectAllPreviews()
        persistItems()
    }

    fun refresh() {
        // The refreshing flag blocks overlapping manual refreshes. The success toast is shown only
        // when both the status check and the connect pass finish without throwing.
        if (_state.value.refreshing) {
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(refreshing = true) }
            try {
                refreshOnlineStatus()
                connectOnlineDevices()
                toast("已刷新")
            } catch (e: Exception) {
                handleError(e)
            } finally {
                _state.update { it.copy(refreshing = false) }
            }
        }
    }

    fun showAddDialog() {
        // The dialog opens in its loading state at once. Groups and devices then fill in
        // asynchronously through loadAddDevices.
        _state.update {
            it.copy(addDialog = ScreenWallAddDialogState(visible = true, loading = true))
        }
        loadAddDevices()
    }

    fun closeAddDialog() {
        // Closing is refused while a submit is in progress. Clearing the cache drops the device
        // lists of every group.
        if (_state.value.addDialog.submitting) {
            return
        }
        addDeviceCache = emptyMap()
        _state.update { it.copy(addDialog = ScreenWallAddDialogState()) }
    }

    fun selectAddGroup(groupId: Int) {
        val dialog = _state.value.addDialog
        // Picking the group already selected keeps the current selection. Switching groups swaps
        // in that group's cached list and clears the selection, because the chosen ids belonged to
        // the previous list.
        if (dialog.selectedGroupId == groupId) {
            return
        }
        val devices = addDeviceCache[groupId].orEmpty()
        _state.update {
            it.copy(
                addDialog = dialog.copy(
                    selectedGroupId = groupId,
                    devices = devices,
                    selectedIds = emptySet(),
                ),
            )
        }
    }

    fun toggleAddDevice(id: Int) {
        val dialog = _state.value.addDialog
        val device = dialog.devices.firstOrNull { it.instanceId == id }
        // Ids not in the shown list, and devices already on the wall, cannot be toggled.
        if (device == null || device.existing) {
            return
        }
        _state.update {
            it.copy(addDialog = dialog.copy(selectedIds = dialog.selectedIds.toggle(id)))
        }
    }

    fun confirmAdd() {
        val dialog = _state.value.addDialog
        if (dialog.loading || dialog.submitting) {
            return
        }
        if (dialog.selectedIds.isEmpty()) {
            toast("请至少选择一台云电脑")
            return
        }
        // Devices flagged existing are filtered out again here. The second filter below checks
        // against the current items, so a device already on the wall is not added twice even if
        // the wall changed after the dialog opened.
        val selected = dialog.devices.filter { it.instanceId in dialog.selectedIds && !it.existing }
        val current = _state.value.items
        val existingIds = current.map { it.instanceId }.toSet()
        val added = selected.filter { it.instanceId !in existingIds }.map {
            ScreenWallItem(
                it.instanceId,
                it.label,
                it.cloudId,
                it.cloudId,
                it.label,
                apiChannel = it.apiChannel,
            )
        }
        val next = current + added
        _state.update {
            it.copy(items = next, addDialog = ScreenWallAddDialogState())
        }
        persistItems()
        // All selected ids are passed on, including any already on the wall. connectPreview skips
        // tiles that are already connected or connecting.
        connectNewItems(selected.map { it.instanceId }.toSet())
    }

    fun toggleSelect(instanceId: Int) {
        val item = _state.value.items.firstOrNull { it.instanceId == instanceId } ?: return
        // Only items whose online flag is exactly true can be selected. Unknown (null) counts as
        // not online.
        if (item.online != true) {
            return
        }
        val ids = _state.value.selectedIds.toggle(instanceId)
        _state.update { it.copy(selectedIds = ids) }
    }

    fun remove(instanceId: Int) {
        // The preview is disconnected first so its in-flight job is cancelled. disconnectPreview
        // writes a reset tile entry, which the update below drops together with the item.
        disconnectPreview(instanceId)
        offlineStatusCounts.remove(instanceId)
        connectedPreviewFailureSinceMs.remove(instanceId)
        _state.update {
            it.copy(
                items = it.items.filter { item -> item.instanceId != instanceId },
                selectedIds = it.selectedIds - instanceId,
                tileStates = it.tileStates - instanceId,
                tileControls = it.tileControls - instanceId,
            )
        }
        persistItems()
    }

    fun openSheet(type: ScreenWallSheetType) {
        _state.update { it.copy(sheetType = type) }
    }

    fun closeSheet() {
        _state.update { it.copy(sheetType = null) }
    }

    fun pickCols(value: Int) {
        // Out-of-range values are clamped, for example 0 becomes 1 and 7 becomes 4.
        val cols = value.coerceIn(1, 4)
        store?.saveCols(cols)
        _state.update { it.copy(colsPerRow = cols, sheetType = null) }
    }

    fun pickResolution(preset: ScreenWallResolutionPreset) {
        store?.saveResolutionId(preset.id)
        // Each existing tile control gets its resolutionSeq bumped, giving every tile a new value
        // to react to. Previews started later read selectedResolution when they build their
        // bootstrap page.
        _state.update {
            it.copy(
                selectedResolution = preset,
                sheetType = null,
                tileControls = it.tileControls.mapValues { (_, control) ->
                    control.copy(resolutionSeq = control.resolutionSeq + 1)
                },
            )
        }
    }

    fun onQuickAction(actionId: String) {
        // The sheet is closed first. Clipboard and open-URL need a selection and then open their
        // input dialog, while any other id is sent to the selected tiles at once without a
        // payload.
        closeSheet()
        when (actionId) {
            "clipboard" -> {
                if (!ensureSelectedOnline()) {
                    return
                }
                _state.update { it.copy(clipboardDialogVisible = true, clipboardText = "") }
            }
            "openUrl" -> {
                if (!ensureSelectedOnline()) {
                    return
                }
                _state.update { it.copy(webpageDialogVisible = true, webpageUrl = "") }
            }
            "res" -> openSheet(ScreenWallSheetType.RESOLUTION)
            "cols" -> openSheet(ScreenWallSheetType.COLS)
            else -> runOnSelected(actionId, null)
        }
    }

    fun updateWebpageUrl(value: String) {
        _state.update { it.copy(webpageUrl = value) }
    }

    fun closeWebpageDialog() {
        _state.update { it.copy(webpageDialogVisible = false) }
    }

    fun confirmWebpage() {
        val url = normalizeWebpageUrl(_state.value.webpageUrl)
        if (url.isBlank()) {
            toast("请输入有效网址")
            return
        }
        runOnSelected("openUrl", url)
        _state.update { it.copy(webpageDialogVisible = false) }
    }

    fun updateClipboardText(value: String) {
        // Input is cut to ClipboardMaxLength (4096) characters as it is typed, not only when it is
        // sent.
        _state.update { it.copy(clipboardText = value.take(ClipboardMaxLength)) }
    }

    fun closeClipboardDialog() {
        _state.update { it.copy(clipboardDialogVisible = false) }
    }

    fun confirmClipboard() {
        // Surrounding whitespace is trimmed before the check, so whitespace-only input is
        // rejected.
        val text = _state.value.clipboardText.trim()
        if (text.isBlank()) {
            toast("请输入要粘贴的内容")
            return
        }
        runOnSelected("clipboard", text)
        _state.update { it.copy(clipboardDialogVisible = false) }
    }

    fun openRemote(instanceId: Int) {
        val item = _state.value.items.firstOrNull { it.instanceId == instanceId } ?: return
        if (item.online != true) {
            toast("请稍后，正在准备系统中")
            return
        }
        viewModelScope.launch {
            try {
                // The preview is released first, and 350 ms pass before a full session is created
                // for the same instance.
                disconnectPreview(instanceId)
                delay(FullRemotePreviewReleaseDelayMs)
                val data = createSession(item)
                // A missing field only shows a toast. No effect is emitted and the preview stays
                // disconnected.
                val missing = data.missingRemoteField(item.deviceId)
                if (missing != null) {
                    toast(missing)
                    return@launch
                }
                val auth = repo.currentAuth()
                if (auth == null) {
                    toast("请先登录")
                    return@launch
                }
                val (token, userId) = auth
                _effects.emit(
                    ScreenWallEffect.OpenRemote(
                        RemoteDesktopLaunch.fromSessionData(
                            data = data,
                            instanceId = instanceId,
                            apiChannel = item.normalizedApiChannel,
                            token = token,
                            userId = userId,
                            deviceIdFallback = item.deviceId,
                        ),
                    ),
                )
            } catch (e: Exception) {
                handleError(e)
                // On failure, while the page is active, statuses are refreshed and this item's
                // preview is reconnected if it is still online. Without this the tile would stay
                // blank, because its preview was released above. Errors during this recovery are
                // swallowed.
                if (pageActive) {
                    runCatching {
                        refreshOnlineStatus()
                        _state.value.items
                            .firstOrNull { it.instanceId == instanceId && it.online == true }
                            ?.let { connectPreview(it) }
                    }
                }
            }
        }
    }

    fun onTileStateChange(
        instanceId: Int,
        status: String,
        errorCode: String,
        errorMsg: String,
        hasVideo: Boolean,
    ) {
        // Receives the renderer's raw report and decides which tile state, if any, gets stored.
        val snapshot = _state.value
        // A late report for an item that was removed only clears the leftover bookkeeping for that
        // id.
        if (snapshot.items.none { it.instanceId == instanceId }) {
            previewConnectingIds.remove(instanceId)
            pendingReconnectIds.remove(instanceId)
            offlineStatusCounts.remove(instanceId)
            connectedPreviewFailureSinceMs.remove(instanceId)
            return
        }

        val previous = snapshot.tileStates[instanceId]
        val normalizedStatus = status.trim().lowercase()
        // Any report other than a failure ends a running failure grace window.
        if (normalizedStatus != "failed") {
            connectedPreviewFailureSinceMs.remove(instanceId)
        }

        // This is computed before the connecting and pending sets are cleared below. A report that
        // ends a connect or reconnect still counts as suppressed.
        val suppressOfflineMark = instanceId in pendingReconnectIds ||
            instanceId in previewConnectingIds ||
            !pageActive
        // Video frames count as connected whatever the status text says.
        val isConnected = hasVideo || normalizedStatus == "connected"

        // 已连接的预览只接受失败或仍连接的上报，其他中间状态忽略
        if (
            previous != null &&
            previous.connected &&
            normalizedStatus != "failed" &&
            !isConnected
        ) {
            return
        }

        // A blank status becomes "idle". Any other status that is neither connected nor failed is
        // kept as sent, untrimmed; for example " Connecting " stays " Connecting ".
        val displayStatus = when {
            isConnected -> "connected"
            normalizedStatus == "failed" -> "failed"
            status.isBlank() -> "idle"
            else -> status
        }

        val state = ScreenWallTileState(
            status = displayStatus,
            errorCode = errorCode,
            errorMsg = errorMsg,
            hasVideo = isConnected ||
                (previous != null && previous.hasVideo && normalizedStatus != "failed"),
        )
        // An identical report stores nothing and leaves the id sets unchanged.
        if (previous == state) {
            return
        }

        if (state.failed || state.connected) {
            previewConnectingIds.remove(instanceId)
        }
        if (state.connected) {
            pendingReconnectIds.remove(instanceId)
            connectedPreviewFailureSinceMs.remove(instanceId)
        }

        // 已连接的预览出现非终止性失败时，12 秒内保持原状态
        if (
            normalizedStatus == "failed" &&
            previous != null &&
            previous.connected &&
            !isTerminalPreviewFailure(errorCode, errorMsg)
        ) {
            // Example: a connected tile reports a non-terminal failure at 100000 ms, which is
            // recorded as the start. A repeat at 105000 is ignored because 5000 < 12000. At 112000
            // the difference reaches 12000 and the failed state is stored.
            val now = SystemClock.elapsedRealtime()
            val failureSince = connectedPreviewFailureSinceMs.getOrPut(instanceId) { now }
            if (now - failureSince < ConnectedPreviewFailureGraceMs) {
                return
            }
        }

        _state.update {
            it.copy(tileStates = it.tileStates + (instanceId to state))
        }
        // On HOST_OFFLINE, a tile that is mid-connect, mid-reconnect, or on an inactive page goes
        // to reconnect-pending and stays online. Otherwise the item is marked offline and removed
        // from the selection.
        if (
            displayStatus == "failed" &&
            (
                errorCode.equals("HOST_OFFLINE", ignoreCase = true) ||
                    errorMsg.contains("HOST_OFFLINE", ignoreCase = true)
            )
        ) {
            if (suppressOfflineMark) {
                markReconnectPending(setOf(instanceId))
            } else {
                updateOnline(instanceId, false)
            }
        }
    }

    private fun loadWall() {
        // Same flow as resumeWall, plus the initialLoading flag that covers the first load of an
        // empty wall.
        viewModelScope.launch {
            _state.update { it.copy(initialLoading = true) }
            try {
                refreshOnlineStatus()
                connectOnlineDevices()
            } catch (e: Exception) {
                handleError(e)
            } finally {
                _state.update { it.copy(initialLoading = false) }
            }
        }
    }

    private fun resumeWall() {
        viewModelScope.launch {
            try {
                refreshOnlineStatus()
                connectOnlineDevices()
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    private fun connectNewItems(instanceIds: Set<Int>) {
        if (instanceIds.isEmpty()) {
            return
        }
        // Statuses are refreshed first so that only newly added items confirmed online get a
        // preview.
        viewModelScope.launch {
            try {
                refreshOnlineStatus()
                _state.value.items.filter { it.instanceId in instanceIds }.forEach { item ->
                    if (item.online == true) {
                        connectPreview(item)
                    }
                }
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    private fun loadAddDevices() {
        viewModelScope.launch {
            try {
                // Groups are processed one after another, and each group's product pages and
                // details finish before the next group starts.
                val allGroups = repo.getGroups()
                val existingIds = _state.value.items.map { it.instanceId }.toSet()
                val groups = allGroups.mapNotNull { g ->
                    val id = g.id ?: return@mapNotNull null
                    val lookups = fetchSelfBuiltDevicesForGroup(g, existingIds)
                    if (lookups.isEmpty()) {
                        return@mapNotNull null
                    }
                    id to (ScreenWallAddGroup(id, g.displayName) to lookups)
                }
                // Maps each group id to its devices, so that selectAddGroup can switch groups
                // without another request.
                addDeviceCache = groups.associate { it.first to it.second.second }
                val groupRows = groups.map { it.second.first }
                val firstGroup = groupRows.firstOrNull()
                _state.update {
                    it.copy(
                        addDialog = it.addDialog.copy(
                            loading = false,
                            groups = groupRows,
                            selectedGroupId = firstGroup?.id,
                            devices = firstGroup?.let { g -> addDeviceCache[g.id] }.orEmpty(),
                            selectedIds = emptySet(),
                        ),
                    )
                }
                if (groupRows.isEmpty()) {
                    toast("暂无包含自建云电脑的分组")
                }
            } catch (e: Exception) {
                _state.update { it.copy(addDialog = it.addDialog.copy(loading = false)) }
                handleError(e)
            }
        }
    }

    private suspend fun fetchSelfBuiltDevicesForGroup(
        group: MallGroup,
        existingIds: Set<Int>,
    ): List<ScreenWallAddDevice> {
        val groupId = group.id ?: return emptyList()
        val all = mutableListOf<CloudMemberProduct>()
        var page = 1
        val pageSize = 50
        while (true) {
            val result = repo.getProducts(groupId, page, pageSize)
            val rows = result.list.orEmpty()
            all += rows
            val pagination = result.pagination
            // Paging stops when the server says there are no more pages or a page comes back
            // short.
            if (pagination?.hasMore == false || rows.size < pageSize) {
                break
            }
            page += 1
            // Caps the scan at 20 pages of 50, so at most 1000 products per group.
            if (page > 20) {
                break
            }
        }
        // 只保留自建云电脑，并按产品 id 去重
        val seenIds = mutableSetOf<Int>()
        val candidates = all
            .filter { product ->
                val id = product.id ?: return@filter false
                // seenIds.add returns false for an id already seen, so only the first copy of a
                // duplicate is kept. Products that are not self-built are dropped.
                if (product.isYdCloudSelf || product.isTyCloudSelf) {
                    seenIds.add(id)
                } else {
                    false
                }
            }

        return coroutineScope {
            // Details load in parallel and only desk-ready devices are kept; one failed detail
            // neither cancels the others nor fails the group.
            selfBuiltDevicesForGroup(this, candidates, existingIds, this@ScreenWallViewModel, groupId)
        }
    }

    private suspend fun refreshOnlineStatus() {
        val items = _state.value.items
        if (items.isEmpty()) {
            return
        }
        // Items are looked up one at a time. A failed lookup affects only its own item.
        val refreshed = items.map { item ->
            try {
                val status = lookupDevice(item)
                item.copy(
                    label = status.device?.takeIf { it.deviceId != null }?.let { item.label }
                        .orEmpty()
                        .ifBlank { item.label },
                    deviceId = status.device?.deviceId ?: item.deviceId,
                    online = stableOnlineFromProbe(
                        item = item,
                        probedOnline = status.device?.isOnline ?: true,
                    ),
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled poll does not count as an offline
                // probe for every item.
                throw e
            } catch (e: Exception) {
                // A failed lookup counts as an offline probe, which stableOnlineFromProbe still
                // smooths.
                item.copy(online = stableOnlineFromProbe(item, probedOnline = false))
            }
        }
        val snapshot = _state.value
        // Results are merged into the latest items, so items added or removed during the lookups
        // are neither lost nor brought back.
        val reconciledItems = reconcileRefreshedItems(snapshot.items, refreshed)
        // Selected ids that are no longer online are dropped.
        val selectedIds = snapshot.selectedIds.filter { id ->
            reconciledItems.any { it.instanceId == id && it.online == true }
        }.toSet()
        _state.value = snapshot.copy(
            items = reconciledItems,
            selectedIds = selectedIds,
        )
        persistItems()
    }

    private suspend fun connectOnlineDevices() {
        if (!pageActive) {
            return
        }
        // Online items are connected and all other items are disconnected, so the tiles follow the
        // latest online flags.
        _state.value.items.forEach { item ->
            if (item.online == true) {
                connectPreview(item)
            } else {
                disconnectPreview(item.instanceId)
            }
        }
    }

    private fun connectPreview(item: ScreenWallItem) {
        val snapshot = _state.value
        if (snapshot.items.none { it.instanceId == item.instanceId }) {
            return
        }
        val currentTileState = snapshot.tileStates[item.instanceId]
        // Tiles that are already connected are left alone.
        if (currentTileState?.connected == true) {
            return
        }
        // add returns false when the id is already present, so at most one connect job runs per
        // instance.
        if (currentTileState?.status == "connecting" || !previewConnectingIds.add(item.instanceId)) {
            return
        }
        // The job starts lazily so it is stored in previewJobs before its body can reach the
        // finally block.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val activeJob = coroutineContext[Job]
            try {
                setTileState(item.instanceId, ScreenWallTileState(status = "connecting"))
                val data = createSession(item)
                // The item may have been removed while the session was being created. In that case
                // the result is dropped.
                if (!hasItem(item.instanceId)) {
                    return@launch
                }
                val missing = data.missingRemoteField(item.deviceId)
                if (missing != null) {
                    setTileState(
                        item.instanceId,
                        ScreenWallTileState(status = "failed", errorMsg = missing),
                    )
                    return@launch
                }
                val auth = repo.currentAuth()
                if (auth == null) {
                    setTileState(
                        item.instanceId,
                        ScreenWallTileState(status = "failed", errorMsg = "请先登录"),
                    )
                    return@launch
                }
                val (token, userId) = auth
                val launch = RemoteDesktopLaunch.fromSessionData(
                    data = data,
                    instanceId = item.instanceId,
                    apiChannel = item.normalizedApiChannel,
                    token = token,
                    userId = userId,
                    deviceIdFallback = item.deviceId,
                )
                val resolution = _state.value.selectedResolution
                // toPreviewCredentials throws IllegalArgumentException when a required field is
                // blank. The catch below turns that into a failed tile showing the message.
                val credentials = data.toPreviewCredentials(
                    bootstrapHtml = launch.screenWallPreviewBootstrapHtml(
                        widthPixels = resolution.width,
                        heightPixels = resolution.height,
                        targetFramerate = FixedFps,
                        preferredMinBitrateBps = FixedBitrateBps,
                    ),
                    deviceIdFallback = item.deviceId,
                )
                if (!hasItem(item.instanceId)) {
                    return@launch
                }
                // New credentials and a bumped connectSeq are what hand the session to the tile.
                _state.update {
                    val control = it.tileControls[item.instanceId] ?: ScreenWallTileControl()
                    it.copy(
                        tileControls = it.tileControls + (
                            item.instanceId to control.copy(
                                connectSeq = control.connectSeq + 1,
                                credentials = credentials,
                            )
                            ),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setTileState(
                    item.instanceId,
                    ScreenWallTileState(status = "failed", errorMsg = e.message ?: "连接失败"),
                )
            } finally {
                // Only the job still registered for this id clears the entries, so a replaced job
                // that finishes late cannot remove a newer job's bookkeeping.
                if (previewJobs[item.instanceId] === activeJob) {
                    previewJobs.remove(item.instanceId)
                    previewConnectingIds.remove(item.instanceId)
                }
            }
        }
        previewJobs[item.instanceId] = job
        job.start()
    }

    private fun disconnectPreview(instanceId: Int) {
        // Cancels any in-flight connect and clears every per-id counter. The tile is reset to its
        // default state, disconnectSeq is bumped and the credentials are dropped.
        previewJobs.remove(instanceId)?.cancel()
        previewConnectingIds.remove(instanceId)
        pendingReconnectIds.remove(instanceId)
        offlineStatusCounts.remove(instanceId)
        connectedPreviewFailureSinceMs.remove(instanceId)
        _state.update {
            val control = it.tileControls[instanceId] ?: ScreenWallTileControl()
            it.copy(
                tileStates = it.tileStates + (instanceId to ScreenWallTileState()),
                tileControls = it.tileControls + (
                    instanceId to control.copy(
                        disconnectSeq = control.disconnectSeq + 1,
                        credentials = null,
                    )
                    ),
            )
        }
    }

    private fun disconnectAllPreviews(markReconnectPending: Boolean = false) {
        // With the flag, the ids of active tiles are captured before teardown and marked pending
        // afterwards, because disconnectPreview clears pendingReconnectIds. Every call in this
        // file uses the default.
        val activeIds = if (markReconnectPending) {
            val snapshot = _state.value
            snapshot.items.mapNotNull { item ->
                val tileState = snapshot.tileStates[item.instanceId]
                val control = snapshot.tileControls[item.instanceId]
                item.instanceId.takeIf {
                    item.online == true ||
                        control?.credentials != null ||
                        tileState?.connected == true ||
                        tileState?.status == "connecting"
                }
            }.toSet()
        } else {
            emptySet()
        }
        _state.value.items.forEach { item ->
            disconnectPreview(item.instanceId)
        }
        if (activeIds.isNotEmpty()) {
            markReconnectPending(activeIds)
        }
    }

    private fun markReconnectPending(instanceIds: Set<Int>) {
        if (instanceIds.isEmpty()) {
            return
        }
        // Pending ids have their offline and failure counters cleared. Their tiles show the
        // reconnect status and their items are forced online, so they stay eligible for connecting
        // and selection.
        pendingReconnectIds += instanceIds
        instanceIds.forEach { id ->
            offlineStatusCounts.remove(id)
            connectedPreviewFailureSinceMs.remove(id)
        }
        _state.update { snapshot ->
            snapshot.copy(
                tileStates = snapshot.tileStates + instanceIds.associateWith {
                    ScreenWallTileState(status = ReconnectPendingStatus)
                },
                items = snapshot.items.map { item ->
                    if (item.instanceId in instanceIds) {
                        item.copy(online = true)
                    } else {
                        item
                    }
                },
            )
        }
    }

    override fun onCleared() {
        disconnectAllPreviews()
        super.onCleared()
    }

    /**
     * Per-group device lists for the add dialog, filled by loadAddDevices and cleared by
     * closeAddDialog.
     */
    private var addDeviceCache: Map<Int, List<ScreenWallAddDevice>> = emptyMap()
    /**
     * Set by onResume and cleared by onPause. Connect passes, polling, the openRemote recovery and
     * offline marking all check it.
     */
    private var pageActive = false
    private var pollingJob: Job? = null
    /**
     * The current connect job for each instance. connectPreview's finally block compares against
     * this entry.
     */
    private val previewJobs = mutableMapOf<Int, Job>()
    /**
     * Ids with a connect in flight. They are cleared by the job's finally block, by a connected or
     * failed report, or by disconnectPreview.
     */
    private val previewConnectingIds = mutableSetOf<Int>()
    /**
     * Ids kept online whatever the probes say, until a connected report or a disconnect clears
     * them.
     */
    private val pendingReconnectIds = mutableSetOf<Int>()
    /**
     * Count of consecutive offline probes for each instance while a preview is active.
     */
    private val offlineStatusCounts = mutableMapOf<Int, Int>()
    /**
     * When each connected tile's current run of non-terminal failures began.
     */
    private val connectedPreviewFailureSinceMs = mutableMapOf<Int, Long>()

    private fun setTileState(instanceId: Int, state: ScreenWallTileState) {
        // Updates for ids no longer on the wall are dropped.
        if (!hasItem(instanceId)) {
            return
        }
        _state.update {
            it.copy(tileStates = it.tileStates + (instanceId to state))
        }
    }

    private fun hasItem(instanceId: Int): Boolean {
        return _state.value.items.any { it.instanceId == instanceId }
    }

    private fun startPolling() {
        // Only one loop runs at a time. The first round comes one interval after start, because
        // the delay runs first.
        if (pollingJob?.isActive == true) {
            return
        }
        pollingJob = viewModelScope.launch {
            while (isActive) {
                delay(STATUS_POLL_INTERVAL_MS)
                if (pageActive && repo.isLoggedIn) {
                    // An error in one round is discarded and the loop goes on to the next
                    // interval.
                    runCatching {
                        refreshCloudStatuses()
                        refreshOnlineStatus()
                        connectOnlineDevices()
                    }
                }
            }
        }
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun refreshCloudStatuses() {
        val items = _state.value.items
        // A failed status call leaves that item's statuses unchanged.
        items.forEach { item ->
            runCatching { getStatus(item) }.getOrNull()?.let { status ->
                val normalized = normalizeStatusData(status)
                updateItemStatus(item.instanceId, normalized.first, normalized.second)
            }
        }
    }

    private fun updateItemStatus(instanceId: Int, cloudStatus: String?, manageStatus: String?) {
        // The update matches by id, so an item removed in the meantime is left out without error.
        _state.update { snapshot ->
            snapshot.copy(
                items = snapshot.items.map {
                    if (it.instanceId == instanceId) {
                        it.copy(cloudStatus = cloudStatus, manageStatus = manageStatus)
                    } else {
                        it
                    }
                },
            )
        }
    }

    private fun updateOnline(instanceId: Int, online: Boolean) {
        // Going online resets the offline counter; going offline also removes the item from the
        // selection.
        if (online) {
            offlineStatusCounts.remove(instanceId)
        }
        _state.update {
            it.copy(
                items = it.items.map { item ->
                    if (item.instanceId == instanceId) {
                        item.copy(online = online)
                    } else {
                        item
                    }
                },
                selectedIds = if (online) it.selectedIds else it.selectedIds - instanceId,
            )
        }
    }

    private fun runOnSelected(actionId: String, payload: String?) {
        if (!ensureSelectedOnline()) {
            return
        }
        val snapshot = _state.value
        var dispatched = 0
        // The state is read once, and only selected tiles that are connected receive the action,
        // each with a bumped actionSeq.
        snapshot.selectedIds.forEach { instanceId ->
            if (snapshot.tileStates[instanceId]?.connected != true) {
                return@forEach
            }
            _state.update {
                val control = it.tileControls[instanceId] ?: ScreenWallTileControl()
                it.copy(
                    tileControls = it.tileControls + (
                        instanceId to control.copy(
                            actionSeq = control.actionSeq + 1,
                            actionId = actionId,
                            actionPayload = payload,
                        )
                        ),
                )
            }
            dispatched++
        }
        if (dispatched == 0) {
            toast("所选设备未连接")
        }
    }

    private fun ensureSelectedOnline(): Boolean {
        // Only checks that the selection is not empty. toggleSelect and the status refresh keep
        // the selection limited to online items.
        if (_state.value.selectedIds.isEmpty()) {
            toast("请先选中在线云电脑")
            return false
        }
        return true
    }

    private suspend fun lookupDevice(item: ScreenWallItem): CloudSelfLookupData {
        // Any channel other than yd_cloud_self uses the ty calls; the same split applies in
        // createSession and getStatus.
        return if (item.normalizedApiChannel == "yd_cloud_self") {
            repo.lookupYdSelfDevice(item.instanceId)
        } else {
            repo.lookupTySelfDevice(item.instanceId)
        }
    }

    private suspend fun createSession(item: ScreenWallItem): CloudSelfSessionData {
        return if (item.normalizedApiChannel == "yd_cloud_self") {
            repo.createYdSelfSession(item.instanceId)
        } else {
            repo.createTySelfSession(item.instanceId)
        }
    }

    private suspend fun getStatus(item: ScreenWallItem): CloudSelfStatusData {
        return if (item.normalizedApiChannel == "yd_cloud_self") {
            repo.getYdSelfStatus(item.instanceId)
        } else {
            repo.getTySelfStatus(item.instanceId)
        }
    }

    private fun persistItems() {
        // Does nothing until a store is attached.
        store?.saveItems(_state.value.items)
    }

    /**
     * 单次在线查询不稳定：有活跃预览时，需连续多次判定离线才视为离线；
     * 等待重连的实例始终保持在线。
     */
    private fun stableOnlineFromProbe(item: ScreenWallItem, probedOnline: Boolean): Boolean {
        if (probedOnline) {
            offlineStatusCounts.remove(item.instanceId)
            return true
        }
        if (item.instanceId in pendingReconnectIds) {
            return true
        }
        if (!hasActivePreview(item.instanceId)) {
            offlineStatusCounts.remove(item.instanceId)
            return false
        }
        // Example with threshold 3: the first offline probe gives a count of 1 and stays online,
        // the second gives 2 and stays online, and the third gives 3, which returns offline. At
        // the 5 s poll interval that is about 15 s of misses.
        val consecutive = (offlineStatusCounts[item.instanceId] ?: 0) + 1
        offlineStatusCounts[item.instanceId] = consecutive
        return consecutive < OFFLINE_REMOVE_THRESHOLD
    }

    private fun hasActivePreview(instanceId: Int): Boolean {
        val tileState = _state.value.tileStates[instanceId]
        val control = _state.value.tileControls[instanceId]
        // Any one of these four signals counts as an active preview.
        return tileState?.connected == true ||
            tileState?.status == "connecting" ||
            control?.credentials != null ||
            instanceId in previewConnectingIds
    }

    private companion object {
        const val STATUS_POLL_INTERVAL_MS = 5_000L
        const val OFFLINE_REMOVE_THRESHOLD = 3
    }
}

/**
 * Adds a missing id or removes a present one, so {1,2}.toggle(2) gives {1} and {1}.toggle(2) gives
 * {1,2}.
 */
private fun Set<Int>.toggle(id: Int): Set<Int> = if (id in this) this - id else this + id

/**
 * Each id is width x height. attachStore looks presets up by id, and ScreenWallDefaultResolutionId
 * must match one of them.
 */
val screenWallResolutions = listOf(
    ScreenWallResolutionPreset("800x600", 800, 600),
    ScreenWallResolutionPreset("1024x768", 1024, 768),
    ScreenWallResolutionPreset("1280x720", 1280, 720),
    ScreenWallResolutionPreset("1280x800", 1280, 800),
    ScreenWallResolutionPreset("1366x768", 1366, 768),
    ScreenWallResolutionPreset("1440x900", 1440, 900),
    ScreenWallResolutionPreset("1600x900", 1600, 900),
    ScreenWallResolutionPreset("1920x1080", 1920, 1080),
    ScreenWallResolutionPreset("1920x1280", 1920, 1280),
    ScreenWallResolutionPreset("2560x1440", 2560, 1440),
)

const val ScreenWallDefaultResolutionId = "1280x720"
const val ScreenWallPreviewDisconnectGraceMs = 60_000L

fun normalizeSelfApiChannel(channel: String?): String =
    when (channel?.trim()) {
        "yd_cloud_self" -> "yd_cloud_self"
        else -> "ty_cloud_self"
    }

fun reconcileRefreshedItems(
    currentItems: List<ScreenWallItem>,
    refreshedItems: List<ScreenWallItem>,
): List<ScreenWallItem> {
    // Keeps current order and current items. Only label, deviceId and online are copied, so cloud
    // statuses written meanwhile survive, and current items with no refreshed entry stay as they
    // are.
    val refreshedByInstanceId = refreshedItems.associateBy { it.instanceId }
    return currentItems.map { item ->
        val refreshed = refreshedByInstanceId[item.instanceId]
        if (refreshed == null) {
            item
        } else {
            item.copy(
                label = refreshed.label,
                deviceId = refreshed.deviceId,
                online = refreshed.online,
            )
        }
    }
}

private const val ClipboardMaxLength = 4096
private const val ConnectedPreviewFailureGraceMs = 12_000L
private const val StatusPollIntervalMs = 5_000L
private const val OfflineStatusConfirmationsBeforeDisconnect = 3
private const val ReconnectPendingStatus = "reconnect_pending"
private const val FullRemotePreviewReleaseDelayMs = 350L
private const val FixedBitrateBps = 100_000
private const val FixedFps = 5

internal fun isTerminalPreviewFailure(errorCode: String?, errorMsg: String?): Boolean {
    // The match is case-insensitive on the joined code and message, so "session_failed" anywhere
    // in either counts as terminal.
    val message = "$errorCode $errorMsg".uppercase()
    return "HOST_OFFLINE" in message ||
        "TOKEN_INVALID" in message ||
        "AUTH_INVALID" in message ||
        "SESSION_FAILED" in message
}

internal fun normalizeWebpageUrl(raw: String): String {
    val value = raw.trim()
    return when {
        value.isBlank() -> ""
        "://" in value -> value
        else -> "https://$value"
    }
}

/** 云电脑桌面是否已就绪。 */
internal fun isDeskReady(item: CloudMemberProduct): Boolean {
    return if (isYdCloudSelfProduct(item)) {
        // A yd device counts as ready when desk_ready is true or any machine, desktop id is
        // non-blank.
        val info = item.ydInfo.orEmpty()
        info.booleanValue("desk_ready") == true ||
            !(
                info.stringValue("yd_machine_id")
                    ?: info.stringValue("machine_id")
                    ?: info.stringValue("desktop_id")
                ).isNullOrBlank()
    } else if (isTyCloudSelfProduct(item)) {
        // A ty device relies only on its deskReady value.
        booleanFromAny(item.tyCloudInfo?.deskReady) == true
    } else {
        false
    }
}

internal fun deviceLabel(item: CloudMemberProduct): String {
    if (item.isYdCloudSelf) {
        val info = item.ydInfo.orEmpty()
        // The name is taken from ydInfo names first, then the product's machine name and name,
        // then the cloud id, and finally a placeholder when all are blank.
        return info.stringValue("machine_name")
            ?: info.stringValue("desktop_name")
            ?: item.machineName
            ?: item.name
            ?: displayCloudId(item).ifBlank { "未命名云电脑" }
    }
    val ty = item.tyCloudInfo
    // Nickname first, then desktop name, both trimmed and skipped when blank, then the cloud id or
    // a placeholder.
    return ty?.nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: ty?.desktopName?.trim()?.takeIf { it.isNotBlank() }
        ?: displayCloudId(item).ifBlank { "未设置别名" }
}

/** 桌面在云端的标识。 */
internal fun displayCloudId(item: CloudMemberProduct): String =
    if (item.isYdCloudSelf) {
        // yd ids are tried in the order yd_machine_id, machine_id, desktop_id, then machineId, and
        // ty uses the trimmed desktopOid. Either path may yield an empty string.
        val info = item.ydInfo.orEmpty()
        info.stringValue("yd_machine_id")
            ?: info.stringValue("machine_id")
            ?: info.stringValue("desktop_id")
            ?: item.machineId.orEmpty()
    } else {
        item.tyCloudInfo?.desktopOid?.trim().orEmpty()
    }

internal fun mergeProductDetail(
    base: CloudMemberProduct,
    detail: CloudMemberProduct?,
): CloudMemberProduct =
    if (detail == null) {
        base
    } else {
        // Each non-null field of the detail overrides the base, and null fields keep the base
        // value.
        base.copy(
            id = detail.id ?: base.id,
            openType = detail.openType ?: base.openType,
            apiChannel = detail.apiChannel ?: base.apiChannel,
            name = detail.name ?: base.name,
            machineName = detail.machineName ?: base.machineName,
            ydInfo = detail.ydInfo ?: base.ydInfo,
            tyCloudInfo = detail.tyCloudInfo ?: base.tyCloudInfo,
        )
    }

internal fun normalizeStatusData(data: CloudSelfStatusData): Pair<String?, String?> {
    val ydInfo = data.ydInfo.orEmpty()
    // The first non-null value in this order wins, with top-level fields ahead of ydInfo and
    // tyCloudInfo.
    val rawStatus =
        data.status
            ?: data.cloudStatus
            ?: data.machineStatus
            ?: ydInfo.stringValue("machine_status")
            ?: ydInfo.stringValue("status")
            ?: data.tyCloudInfo?.cloudStatus
            ?: data.tyCloudInfo?.status
    val status = normalizeSelfCloudStatus(rawStatus)
    // The manage status comes from the first non-null of these fields and is not normalized.
    val manage = data.manageStatus ?: data.handleStatus ?: data.tyCloudInfo?.manageStatus
    return status to manage
}

private fun normalizeSelfCloudStatus(status: String?): String? {
    val value = status?.trim().orEmpty()
    if (value.isBlank()) return null
    // Matching is case-insensitive after trimming, so " SHUTOFF " becomes "Stopped". Unknown
    // values come back trimmed with their own case.
    return when (value.lowercase()) {
        "creating", "build" -> "Creating"
        "running", "active" -> "Running"
        "reboot", "rebooting" -> "Rebooting"
        "shutdown", "stopped", "shutoff" -> "Stopped"
        "starting", "pending" -> "Starting"
        "stopping" -> "Stopping"
        "rebuilding", "rebuild" -> "Rebuilding"
        "deleted" -> "Deleted"
        "error", "failed", "unhealthy" -> "Unhealthy"
        "processing" -> "Starting"
        "started" -> "Running"
        else -> value
    }
}

internal fun CloudSelfSessionData.toPreviewCredentials(
    bootstrapHtml: String,
    deviceIdFallback: String? = null,
): ScreenWallPreviewCredentials {
    // Each required field is trimmed, and blank counts as missing. The device id can fall back to
    // the item's stored id.
    val deviceId = device?.deviceId?.trim()?.takeIf { it.isNotBlank() }
        ?: deviceIdFallback?.trim()?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Required value was null.")
    val accessCode = session?.accessCode?.trim()?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Required value was null.")
    val signalToken = session?.signalToken?.trim()?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Required value was null.")
    val signalUrl = connection?.signalWsUrl?.trim()?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Required value was null.")
    val secureSignalUrl = secureSignalWsUrl(signalUrl)
    // The auth frame is parsed and written out again as JSON.
    val authFrame = JSONObject(connection?.authFrame.orEmpty()).toString()
    val iceServers = JSONArray().apply {
        // Each ICE server entry gets urls, plus a username and credential only when those are
        // non-blank.
        iceConfig?.resolvedIceServers.orEmpty().forEach { server ->
            put(
                JSONObject().put("urls", screenWallJsonValue(server.urls)).apply {
                    server.username?.takeIf { it.isNotBlank() }?.let { put("username", it) }
                    server.credential?.takeIf { it.isNotBlank() }?.let { put("credential", it) }
                },
            )
        }
    }.toString()
    return ScreenWallPreviewCredentials(
        deviceId = deviceId,
        accessCode = accessCode,
        signalToken = signalToken,
        signalWsUrl = secureSignalUrl,
        authFrameJson = authFrame,
        iceServersJson = iceServers,
        bootstrapHtml = bootstrapHtml,
    )
}

@Throws(JSONException::class)
private fun screenWallJsonValue(value: Any?): Any =
    when (value) {
        null -> JSONObject.NULL
        is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
        is Map<*, *> -> JSONObject().apply {
            value.forEach { (key, item) ->
                if (key != null) put(key.toString(), screenWallJsonValue(item))
            }
        }
        is Iterable<*> -> JSONArray().apply {
            value.forEach { put(screenWallJsonValue(it)) }
        }
        is Array<*> -> JSONArray().apply {
            value.forEach { put(screenWallJsonValue(it)) }
        }
        else -> value.toString()
    }

/**
 * For the 1280x720 preset this yields widthPixels 1280, heightPixels 720 and both DPI values 96.
 */
fun screenWallClientResolutionJson(preset: ScreenWallResolutionPreset): String =
    JSONObject()
        .put("widthPixels", preset.width)
        .put("heightPixels", preset.height)
        .put("xDpi", 96)
        .put("yDpi", 96)
        .toString()

/**
 * Exposes the fixed preview bitrate (100000 bps) that connectPreview also passes to the bootstrap
 * page.
 */
fun screenWallFixedBitrateBps(): Int = FixedBitrateBps

/**
 * Exposes the fixed preview frame rate (5 fps) that connectPreview also passes to the bootstrap
 * page.
 */
fun screenWallFixedFps(): Int = FixedFps
