/*
 * Drives the three-step redeem flow and publishes it as a single StateFlow of
 * CardKeyRedeemUiState. validateCode sends the trimmed code to the redeem repository and moves to
 * step 2, and the setters record field values and zone or image picks. exchange builds a payload
 * from a state snapshot, moves to step 3 and submits. It then shows success at once or, for the
 * api open type, polls the order detail until every item is active, one is in exception, or the
 * attempts run out. A separate coroutine counts down the Yd notice modal, and both jobs are held
 * so they can be cancelled before a restart or on clear.
 */
package com.solmelia.app.ui.redeem

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.MallCustomFieldValue
import com.solmelia.app.data.remote.dto.MyOrderDetail
import com.solmelia.app.data.remote.dto.RedeemInstance
import com.solmelia.app.data.repository.MallRepository
import com.solmelia.app.data.repository.RedeemRepository
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val POLL_INTERVAL_MS = 5_000L
private const val POLL_MAX_TIMES = 24 // 2 分钟超时

private const val YD_NOTICE_COUNTDOWN_SEC = 8

class CardKeyRedeemViewModel : BaseViewModel() {

    private val redeemRepo: RedeemRepository = ServiceLocator.redeemRepository
    private val mallRepo: MallRepository = ServiceLocator.mallRepository

    private val _state = MutableStateFlow(CardKeyRedeemUiState())
    val state: StateFlow<CardKeyRedeemUiState> = _state.asStateFlow()

    /**
     * At most one poller and one countdown run at a time, because each start cancels the previous
     * job first.
     */
    private var pollJob: Job? = null
    private var noticeJob: Job? = null

    override fun onCleared() {
        stopPolling()
        clearYdNoticeCountdown()
        super.onCleared()
    }

    fun setRedeemCode(value: String) {
        _state.update { it.copy(redeemCode = value) }
    }

    fun setCustomField(fieldId: String, value: String) {
        _state.update {
            it.copy(customFieldValues = it.customFieldValues + (fieldId to value))
        }
    }

    /**
     * Each zone has its own image list, so the image index returns to 0 and cannot point past the
     * end of the new list.
     */
    fun selectZone(index: Int) {
        _state.update { it.copy(selectedZoneIndex = index, selectedImageIndex = 0) }
    }

    fun selectImage(index: Int) {
        _state.update { it.copy(selectedImageIndex = index) }
    }

    fun validateCode() {
        val code = _state.value.redeemCode.trim()
        if (code.isBlank()) {
            toast("请输入兑换码")
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(queryLoading = true) }
            try {
                val data = redeemRepo.validateCode(code)
                // Uses the code returned by the server when it is non-blank and otherwise the
                // trimmed input, so step 2 shows the code that was validated.
                val resolvedCode = data.code?.trim().takeIf { !it.isNullOrBlank() } ?: code
                // Seeds every custom field with an empty value, which keeps canSubmit false for
                // manual redeems until each field is filled.
                val customValues = data.customFields.orEmpty().associate { it.fieldId to "" }
                _state.update {
                    it.copy(
                        step = 2,
                        queryLoading = false,
                        redeemCode = resolvedCode,
                        validateData = data,
                        selectedZoneIndex = 0,
                        selectedImageIndex = 0,
                        customFieldValues = customValues,
                    )
                }
                if (data.isYdCloud) {
                    openYdNoticeModal()
                }
            } catch (e: Exception) {
                _state.update { it.copy(queryLoading = false) }
                handleError(e)
            }
        }
    }

    fun openYdNoticeModal() {
        _state.update {
            it.copy(showYdNoticeModal = true, ydNoticeCountdown = YD_NOTICE_COUNTDOWN_SEC)
        }
        startYdNoticeCountdown()
    }

    fun closeYdNoticeModal() {
        _state.update { it.copy(showYdNoticeModal = false) }
        clearYdNoticeCountdown()
    }

    fun confirmYdNotice() {
        closeYdNoticeModal()
    }

    fun disagreeYdNotice() {
        closeYdNoticeModal()
        backToStep1()
    }

    /**
     * Clears validation, results and the order number but leaves redeemCode as it was, so the
     * input still holds the last code.
     */
    fun backToStep1() {
        closeYdNoticeModal()
        stopPolling()
        _state.update {
            it.copy(
                step = 1,
                validateData = null,
                submitting = false,
                resultPhase = null,
                resultMsg = "",
                customFieldValues = emptyMap(),
                orderNo = "",
            )
        }
    }

    /**
     * Keeps validateData and the zone, image and field selections so an attempt can be retried
     * from confirmation; Yd data shows the notice again.
     */
    fun backToStep2() {
        stopPolling()
        _state.update {
            it.copy(
                step = 2,
                submitting = false,
                resultPhase = null,
                resultMsg = "",
                orderNo = "",
            )
        }
        if (_state.value.validateData?.isYdCloud == true) {
            openYdNoticeModal()
        }
    }

    fun exchange() {
        val state = _state.value
        if (!state.canSubmit || state.submitting) return
        val data = state.validateData ?: return
        if (data.isApi && data.needsSelection && (state.selectedZone == null || state.selectedImage == null)) {
            toast(if (data.isTyCloud) "请选择资源池与镜像" else "请选择可用区与操作系统")
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    step = 3,
                    submitting = true,
                    resultPhase = RedeemResultPhase.Loading,
                    resultMsg = "",
                    orderNo = "",
                )
            }
            delay(32)
            try {
                // The payload is built from the snapshot taken before launch, so picks made after
                // the tap are not sent.
                val payload = buildExchangePayload(state)
                val exchange = redeemRepo.exchange(
                    payload.code,
                    payload.customFields,
                    payload.zoneCode,
                    payload.imageCode,
                    payload.regionId,
                    payload.imageOid,
                )
                val orderNo = exchange.orderNo.orEmpty()
                val instances = exchange.instances.orEmpty()
                // orderNo is stored before any success message is built, because buildSuccessMsg
                // and startPolling both read it from the current state.
                _state.update { it.copy(submitting = false, orderNo = orderNo) }

                // An open type of api, in any letter case, is followed up by polling the order.
                // Any other type, including null, finishes at once.
                val isApiExchange = exchange.openType.equals("api", ignoreCase = true)
                if (isApiExchange) {
                    startPolling(instances, null)
                } else {
                    showSuccess("兑换成功", buildSuccessMsg("兑换成功", instances))
                }
            } catch (e: Exception) {
                // The exception message appears as is on the fail page, with a fallback text when
                // the message is null.
                val msg = e.message ?: "兑换失败，请稍后重试"
                _state.update {
                    it.copy(
                        submitting = false,
                        resultPhase = RedeemResultPhase.Fail,
                        resultMsg = msg,
                    )
                }
            }
        }
    }

    private data class ExchangePayload(
        val code: String,
        val customFields: List<MallCustomFieldValue>?,
        val zoneCode: String?,
        val imageCode: String?,
        val regionId: String?,
        val imageOid: String?,
    )

    /**
     * Manual data sends only the trimmed custom field values, or null when there are none.
     * Selection data sends the zone and image codes as regionId and imageOid when isTyCloud is
     * set, and as zoneCode and imageCode otherwise. Anything else sends the code alone. isManual
     * takes precedence over needsSelection.
     */
    private fun buildExchangePayload(state: CardKeyRedeemUiState): ExchangePayload {
        val data = state.validateData ?: return ExchangePayload(
            code = state.redeemCode.trim(),
            customFields = null,
            zoneCode = null,
            imageCode = null,
            regionId = null,
            imageOid = null,
        )
        val code = state.redeemCode.trim()
        return when {
            data.isManual -> {
                val customFields = data.customFields.orEmpty().map { field ->
                    MallCustomFieldValue(
                        field.fieldId,
                        state.customFieldValues[field.fieldId].orEmpty().trim(),
                    )
                }.takeIf { it.isNotEmpty() }
                ExchangePayload(code, customFields, null, null, null, null)
            }
            data.needsSelection -> if (data.isTyCloud) {
                ExchangePayload(
                    code = code,
                    customFields = null,
                    zoneCode = null,
                    imageCode = null,
                    regionId = state.selectedZone?.resolvedCode,
                    imageOid = state.selectedImage?.resolvedCode,
                )
            } else {
                ExchangePayload(
                    code = code,
                    customFields = null,
                    zoneCode = state.selectedZone?.resolvedCode,
                    imageCode = state.selectedImage?.resolvedCode,
                    regionId = null,
                    imageOid = null,
                )
            }
            else -> ExchangePayload(code, null, null, null, null, null)
        }
    }

    /**
     * Appends optional lines to baseMsg. For example, product A with a package whose label is null
     * and whose name is B, no status texts and order 123 gives baseMsg, then 已兑换：A - B, then
     * 订单号：123, each on its own line. Blank status texts are dropped and the rest are joined with
     * 、.
     */
    private fun buildSuccessMsg(baseMsg: String, instances: List<RedeemInstance>): String {
        val data = _state.value.validateData
        val productName = data?.product?.name
        val packageName = data?.packageInfo?.label ?: data?.packageInfo?.name
        var msg = baseMsg
        val joined = listOfNotNull(productName, packageName).joinToString(" - ")
        if (joined.isNotBlank()) msg += "\n已兑换：$joined"
        val statusText = instances.mapNotNull { it.statusText?.trim() }
            .filter { it.isNotBlank() }
            .joinToString("、")
        if (statusText.isNotBlank()) msg += "\n实例状态：$statusText"
        if (_state.value.orderNo.isNotBlank()) msg += "\n订单号：${_state.value.orderNo}"
        return msg
    }

    private fun showSuccess(title: String, msg: String) {
        _state.update {
            it.copy(
                resultPhase = RedeemResultPhase.Success,
                successTitle = title,
                resultMsg = msg,
            )
        }
    }

    /**
     * Without an order number there is nothing to poll, so success is shown straight away with the
     * pending message.
     */
    private fun startPolling(instances: List<RedeemInstance>, exchangeMsg: String?) {
        stopPolling()
        val orderNo = _state.value.orderNo
        if (orderNo.isBlank()) {
            showSuccess("提交成功", buildSuccessMsg(exchangeMsg ?: "提交成功，正在开通中", instances))
            return
        }
        pollJob = viewModelScope.launch {
            // Each attempt waits first, so the first check comes 5 seconds after the exchange; 24
            // attempts cap the wait at about 2 minutes.
            repeat(POLL_MAX_ATTEMPTS) {
                delay(POLL_INTERVAL_MS)
                try {
                    val detail = mallRepo.getMyOrderDetail(orderNo)
                    // applyOrderDetail returns true once it has shown a final result, which ends
                    // the poller. Request errors are swallowed and the next attempt still runs.
                    if (applyOrderDetail(detail)) return@launch
                } catch (_: Exception) {
                    // 轮询失败不中断，继续尝试
                }
            }
            // Reached only when no attempt produced a final state. The result is still shown as a
            // submitted success that points the user to check later.
            showSuccess(
                "提交成功",
                buildSuccessMsg(
                    if (_state.value.isTyCloud) "天翼云电脑仍在开通中，可稍后在「我的产品」查看开通结果"
                    else "云电脑仍在开通中，可稍后在「我的产品」查看开通结果",
                    instances,
                ),
            )
        }
    }

    private fun applyOrderDetail(detail: MyOrderDetail): Boolean {
        // Uses the first non-null list among instances, items, orderItems and products; no list or
        // an empty list means the order is not decided yet.
        val list = detail.instances ?: detail.items ?: detail.orderItems ?: detail.products ?: return false
        if (list.isEmpty()) return false

        // Statuses are lowercased and null becomes empty, so Active and ACTIVE both match, while
        // an item with no status keeps the order pending.
        val statuses = list.map { (it.status ?: "").lowercase() }
        // A single exception status fails the whole order, even if the other items are active.
        if (statuses.contains("exception")) {
            stopPolling()
            _state.update {
                it.copy(
                    resultPhase = RedeemResultPhase.Fail,
                    resultMsg = "云电脑开通失败，兑换码已自动回退，可稍后重新兑换",
                )
            }
            return true
        }
        // For example, [active, pending] keeps polling, while [Active, ACTIVE] ends with success.
        val allActive = statuses.isNotEmpty() && statuses.all { it == "active" }
        if (!allActive) return false

        stopPolling()
        val instances = list.map { RedeemInstance(it.status, it.statusText) }
        showSuccess(
            "开通成功",
            buildSuccessMsg(
                if (_state.value.isTyCloud) "天翼云电脑开通成功" else "云电脑开通成功",
                instances,
            ),
        )
        return true
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private fun startYdNoticeCountdown() {
        clearYdNoticeCountdown()
        noticeJob = viewModelScope.launch {
            // The loop ends when the modal closes or the count reaches 0; starting from 8, that
            // takes eight one-second ticks.
            while (_state.value.showYdNoticeModal && _state.value.ydNoticeCountdown > 0) {
                delay(1000)
                // The update leaves the state untouched if the modal closed during the delay, and
                // the count never drops below 0.
                _state.update {
                    if (!it.showYdNoticeModal) it
                    else it.copy(ydNoticeCountdown = (it.ydNoticeCountdown - 1).coerceAtLeast(0))
                }
            }
        }
    }

    private fun clearYdNoticeCountdown() {
        noticeJob?.cancel()
        noticeJob = null
    }

    private companion object {
        const val POLL_INTERVAL_MS = 5_000L
        const val POLL_MAX_ATTEMPTS = 24
    }
}
