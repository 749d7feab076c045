package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudRefundPreviewData
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {
    private val repo = ServiceLocator.cloudRepository

    private val _state = MutableStateFlow(CloudUiState())

    // Serves a fresh cached preview, and returns the cached one while a load for the same instance is running.
    private suspend fun loadRefundPreview(device: CloudMemberProduct, force: Boolean, silent: Boolean): CloudRefundPreviewData? {
        val instanceId = device.id ?: return null
        if (instanceId <= 0) return null

        val cached = _state.value.refundPreviewByInstanceId[instanceId]
        if (!force && cached != null && cached.isFresh()) return cached.data
        if (!force && instanceId in _state.value.refundPreviewLoadingIds) return cached?.data

        // Mark the id as loading before the request, so overlapping callers stop at the loading
        // check instead of starting a second request.
        _state.value = _state.value.copy(refundPreviewLoadingIds = _state.value.refundPreviewLoadingIds + instanceId)
        return try {
            val result = repo.previewRefund(instanceId)
            _state.value = _state.value.copy(
                refundPreviewByInstanceId = _state.value.refundPreviewByInstanceId + (instanceId to CloudRefundPreviewCache(result))
            )
            result
        } catch (e: Exception) {
            // With silent set, a failure returns null without reporting, and any older cache entry
            // is kept.
            if (!silent) handleError(e)
            null
        } finally {
            // This runs on failure too, so a failed load never blocks later loads for this id.
            _state.value = _state.value.copy(refundPreviewLoadingIds = _state.value.refundPreviewLoadingIds - instanceId)
        }
    }

    /**
     * This also drops the loading mark, so the next call requests again even if an earlier request
     * is still running and later writes its result.
     */
    private fun clearRefundPreviewCache(instanceId: Int) {
        _state.value = _state.value.copy(
            refundPreviewByInstanceId = _state.value.refundPreviewByInstanceId - instanceId,
            refundPreviewLoadingIds = _state.value.refundPreviewLoadingIds - instanceId,
        )
    }

    private fun previewRenew() {
        val dlg = _state.value.renewDialog ?: return
        val instanceId = dlg.device.id ?: return
        val packageId = dlg.selectedPackageId ?: return
        viewModelScope.launch {
            // Read the dialog again rather than reusing dlg, because it may have closed meanwhile;
            // a null dialog stays null.
            _state.value = _state.value.copy(renewDialog = _state.value.renewDialog?.copy(previewLoading = true))
            try {
                val result = repo.previewRenew(instanceId, packageId)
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

    private fun previewDisk() {
        val dlg = _state.value.diskDialog ?: return
        val instanceId = dlg.device.id ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(diskDialog = _state.value.diskDialog?.copy(previewLoading = true))
            try {
                // Uses addSize as it was when the preview started, even if the dialog has changed
                // since.
                val result = repo.previewDisk(instanceId, dlg.addSize)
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

}
