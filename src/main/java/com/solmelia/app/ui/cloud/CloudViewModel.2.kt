package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.stringValue
import com.solmelia.app.data.repository.CloudRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {

    private val repo: CloudRepository = ServiceLocator.cloudRepository

    private val _state = MutableStateFlow(CloudUiState(isLoginMember = repo.isLoggedIn()))

    fun confirmAllocate() {
        val dialog = _state.value.allocateDialog ?: return
        val device = dialog.device
        // Checks the instance id and selection before launching, so an invalid dialog never shows
        // the submitting state.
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
                        productInstanceId = instanceId,
                        accountId = phoneAccountId,
                    )
                } else {
                    repo.allocate(
                        productInstanceId = instanceId,
                        accountId = dialog.selectedId,
                    )
                }
                toast("分配成功")
                _state.value = _state.value.copy(allocateDialog = null)
                // Reloads the list so the allocation shows up.
                loadProducts(refresh = true)
            } catch (e: Exception) {
                handleError(e)
                // Re-reads the current dialog instead of the captured one, so only the submitting
                // flag is cleared and nothing is restored if the dialog is gone.
                _state.value.allocateDialog?.let { latest ->
                    _state.value = _state.value.copy(
                        allocateDialog = latest.copy(submitting = false)
                    )
                }
            }
        }
    }

    fun closeAllocate() {
        // Closing is ignored while a request is in flight, so its result still finds the dialog.
        if (_state.value.allocateDialog?.submitting == true) return
        _state.value = _state.value.copy(allocateDialog = null)
    }

    // ─── 续费 ───

    fun openRenew(device: CloudMemberProduct) {
        // Repeats the button-visibility rule, so a call for a hidden action does nothing.
        if (!showRenewButton(device, _state.value.renewEnabled)) return
        if (!repo.isLoggedIn()) {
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
            menuExpanded = false,
            renewDialog = CloudRenewDialog(
                device = device,
                loadingPackages = true,
            ),
            menuDevice = null,
        )
        viewModelScope.launch {
            try {
                val packages = repo.getRenewPackages(instanceId)
                if (packages.isEmpty()) {
                    toast("该商品暂无可用续费套餐")
                    _state.value = _state.value.copy(renewDialog = null)
                    return@launch
                }
                // The empty check above guarantees first() cannot throw. The package marked
                // current is preferred, otherwise the first one.
                val default = packages.firstOrNull { it.isCurrent == true } ?: packages.first()
                val packageId = default.id
                if (packageId == null) {
                    toast("暂无可续费套餐")
                    _state.value = _state.value.copy(renewDialog = null)
                    return@launch
                }
                // Replaces the loading dialog with one holding the packages. The package must be
                // selected before previewRenew runs.
                _state.value = _state.value.copy(
                    renewDialog = CloudRenewDialog(
                        device = device,
                        packages = packages,
                        selectedPackageId = packageId,
                    )
                )
                previewRenew()
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(renewDialog = null)
            }
        }
    }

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
        if (!repo.isLoggedIn()) {
            toast("请先登录")
            return
        }
        _state.value = _state.value.copy(
            menuExpanded = false,
            diskDialog = CloudDiskDialog(device = device),
            menuDevice = null,
        )
        previewDisk()
    }

    fun selectDiskSize(sizeGb: Int) {
        val dialog = _state.value.diskDialog ?: return
        // Keeps the added size within 100–2000 GB, e.g. 50 becomes 100 and 3000 becomes 2000. An
        // unchanged size returns early, which skips a repeated preview.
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
        if (!repo.isLoggedIn()) {
            toast("请先登录")
            return
        }
        val current = when {
            device.isTyCloudFamily -> {
                // A nickname that is blank after trimming counts as missing and falls back to the
                // card title.
                device.tyCloudInfo?.nickname?.trim().takeIf { !it.isNullOrBlank() }
                    ?: device.resolvedCardTitle
            }
            else -> device.ydInfo?.stringValue("machine_name")
                ?: device.machineName
                ?: device.resolvedCardTitle
        }
        _state.value = _state.value.copy(
            menuExpanded = false,
            renameDialog = CloudRenameDialog(device = device, machineName = current.orEmpty()),
            menuDevice = null,
        )
    }
}
