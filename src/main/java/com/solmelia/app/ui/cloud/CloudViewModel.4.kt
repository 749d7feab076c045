package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {

    private var selfOpCountdownJob: Job? = null

    private val repo = ServiceLocator.cloudRepository

    private val _state = MutableStateFlow(CloudUiState())

    /** 确认重启或重置系统：下发远程指令并更新本地状态 */
    fun confirmSelfOp() {
        val dialog = _state.value.selfOpDialog ?: return
        // Double taps are ignored while a request is in flight, and a rebuild stays blocked until
        // its countdown reaches zero.
        if (dialog.submitting || (dialog.isRebuild && dialog.countdown > 0)) return
        val instanceId = dialog.device.id ?: run {
            toast("无效的产品实例")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(
                selfOpDialog = dialog.copy(submitting = true),
                selfOpSubmittingInstanceId = instanceId
            )
            try {
                val isRebuild = dialog.operation == CloudSelfOperation.REBUILD
                // 240000 ms is 4 minutes for a rebuild and 180000 ms is 3 minutes for a reboot.
                val rebuildCooldownMs = 240000L
                val rebootCooldownMs = 180000L
                when (dialog.provider) {
                    CloudSelfProvider.YD -> {
                        if (isRebuild) repo.rebuildYdSelf(instanceId)
                        else repo.rebootYdSelf(instanceId)
                        markSelfRemoteCoolingDown(instanceId, if (isRebuild) rebuildCooldownMs else rebootCooldownMs)
                        applyYdSelfLocalStatus(instanceId, if (isRebuild) "rebuilding" else "rebooting")
                    }
                    CloudSelfProvider.TY -> {
                        if (isRebuild) repo.rebuildTySelf(instanceId)
                        else repo.rebootTySelf(instanceId)
                        markSelfRemoteCoolingDown(instanceId, if (isRebuild) rebuildCooldownMs else rebootCooldownMs)
                        // Status strings are capitalized here, unlike the lowercase YD values.
                        applyTySelfLocalStatus(instanceId, if (isRebuild) "Rebuilding" else "Rebooting")
                        refreshTySelfStatus(instanceId)
                    }
                }
                toast(if (isRebuild) "重置指令已提交" else "重启指令已提交")
                // The countdown is cancelled before the dialog closes, so it cannot update a
                // dismissed dialog.
                selfOpCountdownJob?.cancel()
                _state.value = _state.value.copy(selfOpDialog = null)
                startTySelfStatusPolling()
            } catch (e: Exception) {
                handleError(e)
                // This reads the current dialog rather than the captured one, so submitting is
                // reset only if the dialog is still open.
                _state.value.selfOpDialog?.let {
                    _state.value = _state.value.copy(selfOpDialog = it.copy(submitting = false))
                }
            } finally {
                // This runs on success and failure alike, so the per-instance submitting marker
                // never stays set.
                _state.value = _state.value.copy(selfOpSubmittingInstanceId = null)
            }
        }
    }

    /** 确认修改名称：云电脑改主机名，天翼改别名，并同步更新列表展示 */
    fun confirmRename() {
        val dialog = _state.value.renameDialog ?: return
        if (dialog.submitting) return
        // Validation and the remote call both use the trimmed name.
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
                        isTyAlias -> preserveIfUnchanged(updateTyProductNickname(product, savedValue), product)
                        else -> preserveIfUnchanged(updateProductMachineName(product, savedValue), product)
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
                // A timeout may still leave the rename applied, so the item is refreshed to show
                // its real name.
                if (e.message?.contains("超时") == true) refreshProductItem(instanceId)
            }
        }
    }

}
