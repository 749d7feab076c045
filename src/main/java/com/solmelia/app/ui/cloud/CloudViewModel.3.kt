package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudSelfLookupData
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.remote.RemoteDesktopLaunch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {

    private val repo = ServiceLocator.cloudRepository
    private val _state = MutableStateFlow(CloudUiState())

    /**
     * One buffered slot lets an effect be emitted without waiting for a slow collector. With no
     * active collector, an emitted effect is not kept.
     */
    private val _effects = MutableSharedFlow<CloudEffect>(extraBufferCapacity = 1)
    private var selfOpCountdownJob: Job? = null

    fun openRemote(device: CloudMemberProduct) {
        if (!device.showRemoteButton()) return
        if (!repo.isLoggedIn()) {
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
        // Any device that is not YD self goes through the "ty_cloud_self" channel.
        val apiChannel = if (device.isYdCloudSelf()) "yd_cloud_self" else "ty_cloud_self"
        viewModelScope.launch {
            _state.value = _state.value.copy(
                deviceMenuVisible = false,
                deviceMenuTarget = null,
                remoteOpeningInstanceId = instanceId,
            )
            try {
                val lookup = lookupRemoteDevice(apiChannel, instanceId)
                // A blank or whitespace-only device id becomes null, which missingRemoteField then
                // checks.
                val deviceId = lookup.device?.deviceId?.trim()?.takeIf { it.isNotBlank() }
                // A missing or offline device stops here, before any session is created.
                if (lookup.device?.isOnline() != true) {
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
                            sessionToken = auth.first,
                            baseUrl = auth.second,
                            deviceId = deviceId,
                        ),
                    ),
                )
            } catch (e: CancellationException) {
                // Rethrow cancellation so a cancelled launch is not reported through handleError.
                throw e
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // Runs on every exit, including the early returns and cancellation, so the opening
                // marker never stays set.
                _state.value = _state.value.copy(remoteOpeningInstanceId = null)
            }
        }
    }

    private suspend fun lookupRemoteDevice(
        apiChannel: String,
        instanceId: Int,
    ): CloudSelfLookupData = if (apiChannel == "yd_cloud_self") {
        repo.lookupYdSelfDevice(instanceId)
    } else {
        repo.lookupTySelfDevice(instanceId)
    }

    fun updateRenameName(name: String) {
        val dialog = _state.value.renameDialog ?: return
        _state.value = _state.value.copy(
            renameDialog = dialog.copy(
                name = truncateRenameInput(name, dialog.device),
            ),
        )
    }

    fun closeRename() {
        val dialog = _state.value.renameDialog ?: return
        // A rename that is still submitting cannot be dismissed.
        if (dialog.submitting) return
        _state.value = _state.value.copy(renameDialog = null)
    }

    fun openSelfReboot(device: CloudMemberProduct) {
        openSelfOperation(device, CloudSelfOperation.REBOOT)
    }

    fun openSelfRebuild(device: CloudMemberProduct) {
        openSelfOperation(device, CloudSelfOperation.REBUILD)
    }

    private fun openSelfOperation(device: CloudMemberProduct, operation: CloudSelfOperation) {
        if (!device.supportsSelfActions()) return
        if (device.isSelfOpBusy(_state.value.selfOpSubmittingId)) return
        if (!repo.isLoggedIn()) {
            toast("请先登录")
            return
        }
        // The provider defaults the other way: anything not TY self is treated as YD.
        val provider = if (device.isTyCloudSelf()) CloudSelfProvider.TY else CloudSelfProvider.YD
        // Cancel a running countdown first so two jobs never tick the same dialog.
        selfOpCountdownJob?.cancel()
        _state.value = _state.value.copy(
            deviceMenuVisible = false,
            selfOpDialog = CloudSelfOpDialog(
                device = device,
                provider = provider,
                operation = operation,
                countdown = if (operation == CloudSelfOperation.REBUILD) 7 else 0,
            ),
            deviceMenuTarget = null,
        )
        if (operation == CloudSelfOperation.REBUILD) {
            startSelfOpCountdown()
        }
    }

    fun closeSelfOp() {
        // Closing is ignored while a request is in flight, so the dialog stays up until it
        // finishes.
        if (_state.value.selfOpDialog?.submitting == true) return
        selfOpCountdownJob?.cancel()
        _state.value = _state.value.copy(selfOpDialog = null)
    }

}
