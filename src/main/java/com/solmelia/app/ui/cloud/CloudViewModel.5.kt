package com.solmelia.app.ui.cloud

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.pay.AppPayResult
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CloudViewModel : BaseViewModel() {
    private val repo = ServiceLocator.cloudRepository

    private val _state = MutableStateFlow(CloudUiState())

    // ── 续费购买 ─────────────────────────────────────────────────────────────

    fun submitRenew(
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (WechatPayParams) -> AppPayResult,
    ) {
        // Without an open renew dialog there is nothing to submit, so the call does nothing.
        val dialog = _state.value.renewDialog ?: return
        val instanceId = dialog.device.id ?: run { toast("无效的产品实例"); return }
        // A package picked in the dialog wins over the device's resolved package. If neither is
        // set, the user is asked to choose and nothing is sent.
        val packageId = dialog.selectedPackageId ?: dialog.device.resolvedPackageId ?: run { toast("请选择续费套餐"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(renewDialog = dialog.copy(isPurchasing = true))
            try {
                val checkoutData = repo.checkoutRenew(
                    instanceId,
                    packageId,
                    dialog.payMethod,
                )
                handleCheckoutResult(checkoutData, dialog.payMethod, "续费成功", payAlipay, payWechat)
                // The dialog closes only after checkout and payment handling return without
                // throwing. On failure it stays open so the user can retry.
                _state.value = _state.value.copy(renewDialog = null)
                loadProducts(true)
            } catch (e: Exception) {
                handleError(e)
                // Re-read the dialog rather than reuse the captured one. If it was dismissed while
                // the request ran, it stays closed instead of being reopened.
                _state.value.renewDialog?.let { currentDialog ->
                    _state.value = _state.value.copy(
                        renewDialog = currentDialog.copy(isPurchasing = false),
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
            _state.value = _state.value.copy(diskDialog = dialog.copy(isPurchasing = true))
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
                // Only reset the flag if the dialog is still open. A dismissed dialog is not
                // restored.
                _state.value.diskDialog?.let { currentDialog ->
                    _state.value = _state.value.copy(diskDialog = currentDialog.copy(isPurchasing = false))
                }
            }
        }
    }

    // ── 申请退款 ─────────────────────────────────────────────────────────────

    fun submitRefund() {
        val dialog = _state.value.refundDialog ?: return
        // Ignores repeat taps while a refund request is already running.
        if (dialog.submitting) return
        val instanceId = dialog.device.id ?: run { toast("无效的产品实例"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(
                refundDialog = dialog.copy(submitting = true),
                refundingInstanceId = instanceId,
            )
            try {
                val result = repo.applyRefund(instanceId)
                toast(result.message)
                // Drop this instance's cached refund preview together with the preview held in
                // state.
                clearRefundPreviewCache(instanceId)
                _state.value = _state.value.copy(refundDialog = null, refundPreview = null)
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
                _state.value = _state.value.copy(refundingInstanceId = null)
            }
        }
    }

}
