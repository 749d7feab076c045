package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudSelfStatusData
import com.solmelia.app.data.remote.dto.TyCloudInfo
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {
    private data class CloudProductPagination(
        val page: Int,
        val pageSize: Int,
        val total: Int?,
        val totalPages: Int?,
        val hasMore: Boolean
    )


    private val _state = MutableStateFlow(CloudUiState())
    private var page = 1
    private val pageSize = 20

    private fun updateProductMachineName(product: CloudMemberProduct, name: String): CloudMemberProduct {
        // The ydInfo map is copied, not mutated, and machine_name is kept in step with
        // machineName.
        val nextYdInfo = (product.ydInfo ?: emptyMap()).toMutableMap().apply {
            put("machine_name", name)
        }
        return product.copy(
            machineName = name,
            ydInfo = nextYdInfo
        )
    }

    private fun updateTyProductNickname(product: CloudMemberProduct, name: String): CloudMemberProduct {
        // A missing tyCloudInfo starts from the default so the nickname can still be set.
        return product.copy(
            tyCloudInfo = (product.tyCloudInfo ?: TyCloudInfo()).copy(nickname = name)
        )
    }

    private fun applyYdSelfLocalStatus(instanceId: Int, status: String) {
        // The Yd status match is exact and case-sensitive. Any status other than "rebuilding" gets
        // the restart label.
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

    private fun applyTySelfStatus(instanceId: Int, data: CloudSelfStatusData) {
        val current = _state.value
        setStateIfChanged(current.copy(products = current.products.map { product ->
            if (product.id != instanceId) product
            else {
                val merged = mergeTyCloudInfo(product.tyCloudInfo, data.tyCloudInfo)
                // Each field falls back to its sibling from the response (cloudStatus to status,
                // and status to cloudStatus) before keeping the merged value.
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

    private fun mergeTyCloudInfo(current: TyCloudInfo?, incoming: TyCloudInfo?): TyCloudInfo {
        val base = current ?: TyCloudInfo()
        // A null incoming value leaves the stored info as it is.
        val next = incoming ?: return base
        // Incoming fields win only when non-null, so a partial response never clears known values.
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

    private var selfOpCountdownJob: Job? = null

    // Counts the rebuild dialog down once per second until it closes or reaches zero.
    private fun startSelfOpCountdown() {
        selfOpCountdownJob = viewModelScope.launch {
            while (true) {
                delay(1_000)
                val dlg = _state.value.selfOpDialog
                // The loop ends if the dialog is closed, is no longer a rebuild, or has reached
                // zero.
                if (dlg == null || !dlg.isRebuild || dlg.countdown <= 0) {
                    break
                }
                _state.value = _state.value.copy(
                    selfOpDialog = dlg.copy(countdown = dlg.countdown - 1)
                )
            }
        }
    }

    private fun validateRenameMachineName(name: String, device: CloudMemberProduct): String? {
        // Leading and trailing spaces are trimmed before checking, so a name of only spaces fails
        // as empty.
        val normalized = name.trim()
        // Length is counted in code points, so a character outside the BMP such as an emoji counts
        // as 1, not as its 2 UTF-16 chars.
        val length = normalized.codePointCount(0, normalized.length)
        return if (length == 0) {
            if (device.isTyCloudFamily()) "别名不能为空" else "\u4e91\u7535\u8111\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a"
        } else if (device.isTyCloudFamily()) {
            when {
                length > 20 -> "别名不能超过20个字符"
                // Only the CJK range, ASCII letters and digits are allowed, so inner spaces and
                // punctuation are rejected.
                !normalized.matches(Regex("^[\\u4e00-\\u9fa5a-zA-Z0-9]+$")) -> "别名只能包含数字、字母、汉字"
                else -> null
            }
        } else {
            if (length > 30) "\u4e91\u7535\u8111\u540d\u79f0\u4e0d\u80fd\u8d85\u8fc730\u4e2a\u5b57\u7b26" else null
        }
    }

    private fun truncateRenameInput(name: String, device: CloudMemberProduct): String {
        // These limits must stay equal to the ones in validateRenameMachineName.
        val maxLength = if (device.isTyCloudFamily()) 20 else 30
        if (name.codePointCount(0, name.length) <= maxLength) return name
        // The cut is made at a code-point offset, so a surrogate pair at the limit is never split.
        // For example, 21 emoji with a limit of 20 keep 20 emoji (40 chars).
        val endIndex = name.offsetByCodePoints(0, maxLength)
        return name.substring(0, endIndex)
    }

}
