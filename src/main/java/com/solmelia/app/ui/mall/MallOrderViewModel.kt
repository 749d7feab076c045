/*
 * Drives the mall order screen by keeping one MallOrderUiState flow. load fills it with the
 * product, user balance and allowed pay methods. Changes to package, zone, image, disk, quantity
 * or custom fields drop any validated coupon and ask for a new price preview, and a sequence
 * counter makes sure only the newest preview response is kept. submit normalizes the disk size,
 * validates one snapshot of the state, calls checkout and passes the result to
 * handleCheckoutResult. That method either polls the order (yundou or already-paid results) or
 * runs the Alipay/WeChat callback supplied by the caller and then polls. payPendingAgain uses the
 * same handling for the order number kept from the last checkout.
 */
package com.solmelia.app.ui.mall

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.MallCheckoutData
import com.solmelia.app.data.remote.dto.MallCustomFieldValue
import com.solmelia.app.data.remote.dto.MallPreviewPriceRequest
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.pay.AppPayResult
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.util.isMobileCloudRelatedProduct
import com.solmelia.app.ui.util.isTyCloudProduct
import com.solmelia.app.ui.util.mallOrderRegions
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MallOrderViewModel : BaseViewModel() {
    private val repo = ServiceLocator.mallRepository
    private val tyAccountRepo = ServiceLocator.tyAccountRepository
    private val userRepo = ServiceLocator.userRepository
    private val agreementRepo = ServiceLocator.agreementRepository

    /**
     * Every update below replaces the whole value with a copy of the current one, so collectors
     * always see a complete state.
     */
    private val _state = MutableStateFlow(MallOrderUiState())
    val state: StateFlow<MallOrderUiState> = _state.asStateFlow()
    /**
     * Kept outside the state so that load can detect a repeat call and both payload builders can
     * send it.
     */
    private var productId: Int = 0
    /**
     * Incremented for each preview request; a response whose captured number no longer matches is
     * discarded.
     */
    private var previewSeq = 0

    fun load(productId: Int, packageId: Int?) {
        // A repeat call for the product already loaded does nothing, and its packageId is ignored
        // too.
        if (this.productId == productId && _state.value.product != null) return
        this.productId = productId
        viewModelScope.launch {
            // Replaces the previous state entirely, so selections, coupon and pending order from
            // an earlier product are dropped.
            _state.value = MallOrderUiState(loading = true)
            try {
                val product = repo.getProductDetail(productId)
                // A failed balance lookup does not abort loading; the balance is just left null.
                val balance = runCatching { userRepo.getUserInfo().balance }.getOrNull()
                val packages = product.resolvedPackages
                // indexOfFirst gives -1 when packageId is null or not found, and the coerce turns
                // that into the first package (e.g. id 99 missing → -1 → 0).
                val packageIndex = packages.indexOfFirst { it.id == packageId }.coerceAtLeast(0)
                val payMethods = parsePayMethods(product.payMethods)
                // Pre-fills each custom field with its default; if a fieldId repeats, associate
                // keeps the last one.
                val customValues = product.customFields.orEmpty().associate { it.fieldId to it.defaultFieldValue }
                val zones = mallOrderRegions(product)
                val firstZone = zones.firstOrNull()
                val images = firstZone?.imageCodes.orEmpty()
                // An image is preselected only when the first zone offers exactly one; otherwise
                // -1 leaves it for the user.
                val imageIndex = if (images.size == 1) 0 else -1
                val mobile = isMobileCloudRelatedProduct(product)
                _state.value = _state.value.copy(
                    loading = false,
                    product = product,
                    userBalance = balance,
                    selectedPackageIndex = packageIndex,
                    selectedZoneIndex = 0,
                    selectedImageIndex = imageIndex,
                    extraDiskGb = if (product.hasExtraDisk && !product.isYdPhone) "0" else "",
                    customFieldValues = customValues,
                    payMethods = payMethods,
                    payMethod = defaultPayMethod(payMethods),
                    showYdNoticeModal = mobile,
                    ydNoticeCountdown = if (mobile) 8 else 0,
                    tyAccountList = emptyList()
                )
                // The account fetch runs in its own coroutine and is not awaited here.
                if (isTyCloudProduct(product)) loadTyAccounts()
                if (mobile) startYdNoticeCountdown()
                // Runs after the state is set so the payload sees the selected package.
                preview()
            } catch (e: Exception) {
                handleError(e)
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    fun selectPackage(index: Int) {
        // couponInfo was validated for the old configuration, but couponCode stays, so the preview
        // still sends the typed code.
        _state.value = _state.value.copy(selectedPackageIndex = index, couponInfo = null)
        preview()
    }

    fun selectZone(index: Int, onNeedTyAccount: (() -> Unit)? = null) {
        // getOrNull makes an out-of-range index yield no zone and therefore no preselected image.
        val zone = _state.value.zones.getOrNull(index)
        val images = zone?.imageCodes.orEmpty()
        _state.value = _state.value.copy(
            selectedZoneIndex = index,
            selectedImageIndex = if (images.size == 1) 0 else -1,
            couponInfo = null
        )
        preview()
        if (_state.value.isTyCloudProduct) {
            viewModelScope.launch {
                // join waits for the fresh account list before selectedRegionAccountReady is
                // checked for the new zone.
                loadTyAccounts().join()
                if (!_state.value.selectedRegionAccountReady) {
                    val zoneName = _state.value.selectedZone?.displayName ?: "该资源池"
                    toast("请先在「$zoneName」创建天翼云账号")
                    onNeedTyAccount?.invoke()
                }
            }
        }
    }

    /**
     * Returns the Job so selectZone can wait on it; a failed fetch replaces the list with an empty
     * one.
     */
    fun loadTyAccounts() =
        viewModelScope.launch {
            val accounts = runCatching { tyAccountRepo.getAccounts() }.getOrDefault(emptyList())
            _state.value = _state.value.copy(tyAccountList = accounts)
        }

    fun selectImage(index: Int) {
        _state.value = _state.value.copy(selectedImageIndex = index, couponInfo = null)
        preview()
    }

    fun setExtraDisk(value: String) {
        // Keeps digits only, at most five, e.g. "12a345678" → "12345"; range and step are applied
        // later by normalizeExtraDisk.
        _state.value = _state.value.copy(extraDiskGb = value.filter { it.isDigit() }.take(5), couponInfo = null)
        preview()
    }

    fun normalizeExtraDisk() {
        val current = _state.value
        val normalized = normalizedDiskText(current)
        // Re-previews only when normalization actually changed the text.
        if (normalized != current.extraDiskGb) {
            _state.value = current.copy(extraDiskGb = normalized, couponInfo = null)
            preview()
        }
    }

    fun incQty() {
        val max = _state.value.maxQuantity
        _state.value = _state.value.copy(
            quantity = (_state.value.quantity + 1).coerceAtMost(max),
            couponInfo = null
        )
        preview()
    }

    fun confirmYdNotice() {
        // Confirming is ignored until the countdown reaches zero.
        if (_state.value.ydNoticeCountdown > 0) return
        _state.value = _state.value.copy(showYdNoticeModal = false)
    }

    fun dismissYdNotice(onBack: () -> Unit) {
        // Unlike confirmYdNotice, dismissing works at any time and then runs the caller's back
        // action.
        _state.value = _state.value.copy(showYdNoticeModal = false)
        onBack()
    }

    private fun startYdNoticeCountdown() {
        viewModelScope.launch {
            // Shows 8, 7 … 1 at one-second steps and stops early if the notice is closed;
            // afterwards it sets 0 only while the notice is still shown, which enables
            // confirmYdNotice.
            for (sec in 8 downTo 1) {
                if (!_state.value.showYdNoticeModal) break
                _state.value = _state.value.copy(ydNoticeCountdown = sec)
                delay(1000)
            }
            if (_state.value.showYdNoticeModal) {
                _state.value = _state.value.copy(ydNoticeCountdown = 0)
            }
        }
    }

    fun decQty() {
        // Quantity never drops below 1.
        _state.value = _state.value.copy(
            quantity = (_state.value.quantity - 1).coerceAtLeast(1),
            couponInfo = null
        )
        preview()
    }

    fun setCustomField(id: String, value: String) {
        _state.value = _state.value.copy(
            customFieldValues = _state.value.customFieldValues + (id to value),
            couponInfo = null
        )
        preview()
    }

    fun setCoupon(value: String) {
        // Typing a code does not preview; the code is first sent on the next preview or
        // applyCoupon.
        _state.value = _state.value.copy(couponCode = value, couponInfo = null)
    }

    fun selectPayMethod(method: String) {
        // Pay method is not part of the preview payload, so no preview is triggered.
        _state.value = _state.value.copy(payMethod = method)
    }

    fun setAgreement(checked: Boolean) {
        _state.value = _state.value.copy(agreementChecked = checked)
    }

    fun applyCoupon(input: String? = null) {
        // An explicit input overrides the stored code and is trimmed before being stored and sent.
        val code = (input ?: _state.value.couponCode).trim()
        if (code.isBlank()) {
            toast("请输入优惠码")
            return
        }
        if (code != _state.value.couponCode) {
            _state.value = _state.value.copy(couponCode = code)
        }
        val current = _state.value
        // Without a selected package there is no payload, and the call returns silently.
        val payload = buildPreviewPayload(current) ?: return
        viewModelScope.launch {
            try {
                // Uses the last previewed amount before any coupon (the preview already takes a
                // typed code off) and falls back to the package's display price when no preview
                // has succeeded.
                val amount = current.previewOriginalAmount ?: current.previewAmount ?: current.selectedPackage?.displayPrice
                // When no amount is known at all, an empty string is sent.
                val r = repo.validateCoupon(code, payload, amount.orEmpty())
                _state.value = _state.value.copy(couponInfo = r)
                toast("优惠码已应用")
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    fun clearCoupon() {
        // Re-previews so the amounts no longer include the removed code.
        _state.value = _state.value.copy(couponInfo = null, couponCode = "")
        preview()
    }

    fun loadAgreement() {
        // The text is cached until closeAgreement clears it.
        if (_state.value.agreementContent != null) return
        viewModelScope.launch {
            // A failed fetch and a blank result both fall back to the same placeholder.
            val text = runCatching { agreementRepo.getContent("purchase") }.getOrDefault("暂无协议内容")
            _state.value = _state.value.copy(agreementContent = text.ifBlank { "暂无协议内容" })
        }
    }

    fun closeAgreement() {
        _state.value = _state.value.copy(agreementContent = null)
    }

    fun dismissSuccess() {
        _state.value = _state.value.copy(successMessage = null)
    }

    fun submit(
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (com.solmelia.app.data.remote.dto.WechatPayParams) -> AppPayResult
    ) {
        // Runs first so the snapshot holds the clamped disk size; this may also start a preview.
        normalizeExtraDisk()
        // The request is built from this snapshot, so edits made while it is running do not change
        // what is sent.
        val snapshot = _state.value
        if (!validateBeforeSubmit(snapshot)) return
        val pkg = snapshot.selectedPackage ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(submitting = true)
            try {
                val qty = snapshot.quantity
                val method = snapshot.payMethod
                // Ordinary products send cityCode/imageMirrorId, Ty cloud products send
                // regionCode/imageCode, and Yd phone products send neither, matching
                // buildPreviewPayload.
                val cityCode = if (!snapshot.isYdPhoneProduct && !snapshot.isTyCloudProduct) {
                    snapshot.selectedZone?.resolvedCode
                } else null
                val imageMirrorId = if (!snapshot.isYdPhoneProduct && !snapshot.isTyCloudProduct) {
                    snapshot.selectedImage?.resolvedCode
                } else null
                val regionCode = if (snapshot.isTyCloudProduct) {
                    snapshot.selectedZone?.resolvedCode
                } else null
                val imageCode = if (snapshot.isTyCloudProduct) {
                    snapshot.selectedImage?.resolvedCode
                } else null
                val diskGb = if (snapshot.isYdPhoneProduct) null else normalizedDiskGb(snapshot)
                val customFields = effectiveCustomFields(snapshot)
                // A validated coupon code wins over the typed one; a blank typed code sends null.
                val coupon = snapshot.couponInfo?.code ?: snapshot.couponCode.takeIf { it.isNotBlank() }
                val checkout = repo.checkout(
                    productId, pkg, qty, method,
                    cityCode, imageMirrorId, regionCode, imageCode,
                    diskGb, customFields, coupon
                )
                handleCheckoutResult(checkout, method, payAlipay, payWechat)
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // Cleared in finally, so a failure or a thrown poll error still re-enables
                // submitting.
                _state.value = _state.value.copy(submitting = false)
            }
        }
    }

    fun payPendingAgain(
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (com.solmelia.app.data.remote.dto.WechatPayParams) -> AppPayResult
    ) {
        // Works only after a checkout produced an order number; it uses the current pay method,
        // which may differ from the first attempt.
        val orderNo = _state.value.pendingOrderNo ?: return
        val method = _state.value.payMethod
        viewModelScope.launch {
            _state.value = _state.value.copy(submitting = true)
            try {
                val result = repo.payAgain(orderNo, method)
                handleCheckoutResult(result, method, payAlipay, payWechat)
            } catch (e: Exception) {
                handleError(e)
            } finally {
                _state.value = _state.value.copy(submitting = false)
            }
        }
    }

    private suspend fun handleCheckoutResult(
        result: MallCheckoutData,
        method: String,
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (com.solmelia.app.data.remote.dto.WechatPayParams) -> AppPayResult
    ) {
        val orderNo = result.orderNo
        if (orderNo != null) {
            // Kept so payPendingAgain can retry; markSuccess clears it.
            _state.value = _state.value.copy(pendingOrderNo = orderNo)
        }
        // For yundou or already-paid results, up to 3 polls (about 4.5 s) are made; error() throws
        // IllegalStateException, which the calling coroutine passes to handleError. With no order
        // number, success is shown without polling.
        if (method == "yundou" || result.isPaid) {
            if (orderNo != null && !pollOrder(orderNo, attempts = 3)) {
                error("云豆支付未完成")
            }
            markSuccess("开通成功")
            return
        }
        val outcome = when (method) {
            "alipay" -> payAlipay(result.orderStr.orEmpty())
            "wechat" -> {
                val params = result.payParams
                // Missing WeChat parameters end the flow before any payment attempt.
                if (params == null) {
                    toast("缺少微信支付参数")
                    return
                }
                payWechat(params)
            }
            else -> AppPayResult(success = false, message = "暂不支持该支付方式")
        }
        if (!outcome.success) {
            // A cancelled payment only shows a message, and the order stays pending for
            // payPendingAgain.
            if (outcome.cancelled) {
                toast(outcome.message ?: "已取消支付")
                return
            }
            val failMsg = if (_state.value.isYdPhoneProduct) {
                "云手机开通失败，请联系客服处理。"
            } else {
                outcome.message ?: "支付未完成"
            }
            toast(failMsg)
            // After a failed payment the order is still checked up to two more times before
            // returning.
            if (orderNo != null) pollOrder(orderNo, attempts = 2)
            return
        }
        if (orderNo == null) {
            toast("查单超时，请稍后查看订单状态")
            return
        }
        // Uses the default 15 attempts, about 22.5 s at most.
        if (pollOrder(orderNo)) {
            markSuccess("开通成功")
        } else {
            toast("查单超时，请稍后查看订单状态")
        }
    }

    private fun preview() {
        val payload = buildPreviewPayload(_state.value) ?: return
        // Captures this request's number before launching, so later calls can supersede it.
        val seq = ++previewSeq
        viewModelScope.launch {
            _state.value = _state.value.copy(previewLoading = true)
            try {
                val result = repo.previewPrice(payload)
                if (seq == previewSeq) {
                    _state.value = _state.value.copy(previewAmount = result.payableAmount, previewOriginalAmount = result.originalAmount)
                }
            } catch (_: Exception) {
                // a failed preview keeps the previous amount
            } finally {
                // Only the newest request clears the flag, so the spinner stays on while a newer
                // preview is running.
                if (seq == previewSeq) _state.value = _state.value.copy(previewLoading = false)
            }
        }
    }

    /**
     * Query errors count as unpaid, and the 1.5 s delay also follows the last attempt, so the
     * worst case is attempts × 1.5 s.
     */
    private suspend fun pollOrder(orderNo: String, attempts: Int = 15): Boolean {
        repeat(attempts) {
            val detail = runCatching { repo.queryOrder(orderNo) }.getOrNull()
            if (detail?.isPaid == true) return true
            delay(1500)
        }
        return false
    }

    /**
     * The caller supplies the title and the body is chosen by product type; clearing
     * pendingOrderNo stops a later re-pay of a finished order.
     */
    private fun markSuccess(title: String) {
        val msg = when {
            _state.value.isYdPhoneProduct -> "订单已提交，云手机正在后台开通，请稍后在「云电脑」页面查看。"
            _state.value.isTyCloudProduct -> "订单已提交，天翼云电脑正在后台开通，请稍后在「云电脑」页面查看。"
            else -> "云电脑开通中，请稍后在「云电脑」页面查看。"
        }
        _state.value = _state.value.copy(successMessage = title, successBody = msg, pendingOrderNo = null)
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and returns false.
     */
    private fun validateBeforeSubmit(s: MallOrderUiState): Boolean {
        if (!s.agreementChecked) {
            toast("请先同意购买协议")
            return false
        }
        if (s.selectedPackage?.id == null) {
            toast("请选择套餐")
            return false
        }
        if (!s.isYdPhoneProduct) {
            // Zone and image are required only when the product offers zones.
            if (s.zones.isNotEmpty() && s.selectedZone?.resolvedCode.isNullOrBlank()) {
                toast(if (s.isTyCloudProduct) "请选择资源池" else "请选择可用区")
                return false
            }
            if (s.zones.isNotEmpty() && s.selectedImage?.resolvedCode.isNullOrBlank()) {
                toast(
                    when {
                        s.images.isEmpty() && s.isTyCloudProduct -> "该资源池暂无可选镜像"
                        s.images.isEmpty() -> "该可用区暂无可选操作系统"
                        s.isTyCloudProduct -> "请选择镜像"
                        else -> "请选择操作系统"
                    }
                )
                return false
            }
            if (s.isTyCloudProduct && s.zones.isNotEmpty() && !s.selectedRegionAccountReady) {
                toast("请先在资源池「${s.selectedZone?.displayName.orEmpty()}」创建天翼云账号")
                return false
            }
        }
        // Manual products require every field and check email fields; other products require only
        // fields flagged required, using the raw entered value.
        s.customFields.forEach { field ->
            val value = customFieldEffectiveValue(field, s.customFieldValues)
            if (s.isManualProduct && value.isBlank()) {
                toast("请填写${field.displayName}")
                return false
            }
            if (s.isManualProduct && field.isEmail && !isValidCustomFieldEmail(value)) {
                toast("「${field.displayName}」邮箱格式不正确")
                return false
            }
            if (!s.isManualProduct && field.required == true && s.customFieldValues[field.fieldId].isNullOrBlank()) {
                toast("请填写${field.displayName}")
                return false
            }
        }
        if (s.yundouDisabled) {
            toast("云豆余额不足，请切换支付方式")
            return false
        }
        return true
    }

    private fun buildPreviewPayload(s: MallOrderUiState): MallPreviewPriceRequest? {
        // No package means no payload, so preview and applyCoupon skip the request.
        val packageId = s.selectedPackage?.id ?: return null
        val cityCode = if (!s.isYdPhoneProduct && !s.isTyCloudProduct) s.selectedZone?.resolvedCode else null
        val imageMirrorId = if (!s.isYdPhoneProduct && !s.isTyCloudProduct) s.selectedImage?.resolvedCode else null
        val regionCode = if (s.isTyCloudProduct) s.selectedZone?.resolvedCode else null
        val imageCode = if (s.isTyCloudProduct) s.selectedImage?.resolvedCode else null
        val diskGb = if (s.isYdPhoneProduct) null else normalizedDiskGb(s)
        val coupon = s.couponInfo?.code ?: s.couponCode.takeIf { it.isNotBlank() }
        return MallPreviewPriceRequest(
            productId, packageId, s.quantity,
            cityCode, imageMirrorId, regionCode, imageCode,
            diskGb, couponCode = coupon
        )
    }

    /**
     * Zero or unparsable text gives null, so no disk size is sent.
     */
    private fun normalizedDiskGb(s: MallOrderUiState): Int? =
        normalizedDiskText(s).toIntOrNull()?.takeIf { it > 0 }

    // Rounds the requested extra disk to the step size and clamps it into the allowed range
    private fun normalizedDiskText(s: MallOrderUiState): String {
        // Without disk rules the text is empty.
        if (!s.hasDiskRules) return ""
        // Empty or non-numeric input counts as zero.
        val requested = s.extraDiskGb.toIntOrNull() ?: return "0"
        if (requested <= 0) return "0"
        val max = s.diskMax
        val step = s.diskStep
        // Example with max 500, step 10 and order minimum 20: 123 → 12.3 → 12 → 120; 15 → 1.5 → 2
        // → 20; 9999 → capped to 500 → 500; 4 → 0.4 → 0, which returns "0" below.
        val rounded = Math.round(requested.coerceAtMost(max).toFloat() / step) * step
        if (rounded <= 0) return "0"
        return rounded.coerceIn(s.diskOrderMin, max).toString()
    }

    /**
     * Drops fields with a blank id or value, trims values, and returns null when nothing is left
     * so checkout gets no list.
     */
    private fun effectiveCustomFields(s: MallOrderUiState): List<MallCustomFieldValue>? {
        val values = s.customFields.mapNotNull { field ->
            val fieldId = field.fieldId.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val value = s.customFieldValues[fieldId]?.trim().orEmpty().takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            MallCustomFieldValue(fieldId, value)
        }
        return values.ifEmpty { null }
    }

    companion object {
        /**
         * Preference is wechat, then alipay, then yundou, then the first listed method, and
         * "wechat" for an empty list.
         */
        private fun defaultPayMethod(methods: List<String>): String = when {
            methods.contains("wechat") -> "wechat"
            methods.contains("alipay") -> "alipay"
            methods.contains("yundou") -> "yundou"
            else -> methods.firstOrNull() ?: "wechat"
        }

        private fun parsePayMethods(raw: Any?): List<String> {
            // Anything that is not a map enables all three methods.
            val map = raw as? Map<*, *> ?: return listOf("wechat", "alipay", "yundou")
            val result = mutableListOf<String>()
            // Falls back to the "wxpay" key only when "wechat" is absent.
            if (isPayMethodEnabledForApp(map["wechat"] ?: map["wxpay"])) result.add("wechat")
            if (isPayMethodEnabledForApp(map["alipay"])) result.add("alipay")
            // yundou is a plain flag; true, 1.0 (a JSON number parsed as a double), 1 and "1" all
            // count as enabled.
            if (map["yundou"] == true || map["yundou"] == 1.0 || map["yundou"] == 1 || map["yundou"] == "1") {
                result.add("yundou")
            }
            // If nothing is enabled, all three methods are offered.
            return result.ifEmpty { listOf("wechat", "alipay", "yundou") }
        }

        private fun isPayMethodEnabledForApp(value: Any?): Boolean {
            // A non-map value counts only when it is exactly true.
            val obj = value as? Map<*, *> ?: return value == true
            if (!(obj["enabled"] == true || obj["enabled"] == 1.0 || obj["enabled"] == 1 || obj["enabled"] == "1")) {
                return false
            }
            val channels = obj["channels"] as? List<*>
            // With no channel list an enabled method is allowed; otherwise a channel named "app"
            // (any case) is required.
            if (channels.isNullOrEmpty()) return true
            return channels.any { it.toString().equals("app", true) }
        }
    }
}
