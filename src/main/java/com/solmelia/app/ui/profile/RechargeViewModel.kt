/*
 * Drives a recharge screen. It loads the recharge config when created, keeps the amount, tier and
 * channel choices in one StateFlow, and creates an order. It then pays through the Alipay or
 * WeChat function that the caller passes in and polls the order until it counts as paid or failed.
 * recharge stores the order's trade number in pendingOutTradeNo. queryPendingOrder polls that
 * number again, and either final result clears it.
 */
package com.solmelia.app.ui.profile

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.PayMethod
import com.solmelia.app.data.remote.dto.RechargeTier
import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.data.remote.dto.QueryRechargeOrderData
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.pay.AppPayResult
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RechargeViewModel : BaseViewModel() {
    /**
     * Both repositories come from the service locator at construction, so the locator must already
     * be set up before this view model is created.
     */
    private val repo = ServiceLocator.walletRepository
    private val agreementRepo = ServiceLocator.agreementRepository

    private val _state = MutableStateFlow(RechargeUiState())
    val state: StateFlow<RechargeUiState> = _state.asStateFlow()

    /**
     * Set once an order is created and cleared only by markRechargeSuccess or
     * markRechargeUnfinished. A payment that ends in a poll timeout, or that fails or is cancelled
     * in the pay SDK, leaves it set for queryPendingOrder.
     */
    private var pendingOutTradeNo: String? = null

    init { loadConfig() }

    private fun loadConfig() {
        viewModelScope.launch {
            try {
                val cfg = repo.getRechargeConfig()
                // When the config's tier list is empty, a second request fetches gift tiers
                // instead.
                val tiers = cfg.resolvedTiers.ifEmpty { repo.getGiftTiers() }
                val channels = buildChannels(cfg.payMethods)
                // A missing or unparsable minimum becomes 1.0, and the copy below also turns zero
                // or negative values into 1.0.
                val minAmount = cfg.minAmount?.toDoubleOrNull() ?: 1.0
                // Keeps any amount typed before the config arrived: the tier whose amount equals
                // it numerically is selected, otherwise the earlier selection stays.
                _state.value = _state.value.copy(
                    tiers = tiers,
                    selectedTierId = tiers.firstOrNull { it.rechargeAmount?.toDoubleOrNull() == _state.value.amount.toDoubleOrNull() }?.tierId
                        ?: _state.value.selectedTierId,
                    channels = channels,
                    selectedChannel = channels.firstOrNull()?.code,
                    minAmount = if (minAmount > 0.0) minAmount else 1.0,
                    rechargeEnabled = cfg.rechargePageEnabled != false,
                )
            } catch (e: Exception) {
                // Any failure during loading keeps the current tiers and only installs the two
                // default channels, so the user can still pick a payment method.
                val channels = defaultChannels()
                _state.value = _state.value.copy(
                    channels = channels,
                    selectedChannel = channels.firstOrNull()?.code,
                )
            }
        }
    }

    /**
     * Methods with enabled == null count as enabled. Codes the app cannot map are dropped, and
     * duplicates collapse to the first. For example, "WeChatPay", "wxpay" and "alipay" give
     * wechat_app and alipay_app. If nothing survives, the defaults are used.
     */
    private fun buildChannels(methods: List<PayMethod>?): List<PayChannelOption> {
        if (methods.isNullOrEmpty()) return defaultChannels()
        return methods
            .filter { it.enabled != false }
            .mapNotNull { method ->
                val raw = method.resolvedCode ?: return@mapNotNull null
                val code = appPayChannel(raw) ?: return@mapNotNull null
                PayChannelOption(code, channelName(code))
            }
            .distinctBy { it.code }
            .ifEmpty { defaultChannels() }
    }

    private fun defaultChannels(): List<PayChannelOption> = listOf(
        PayChannelOption("wechat_app", "微信支付"),
        PayChannelOption("alipay_app", "支付宝支付"),
    )

    private fun channelName(code: String): String = when {
        code.contains("wechat") || code.contains("wx") -> "微信支付"
        code.contains("alipay") -> "支付宝支付"
        else -> code
    }

    /**
     * Matches case-insensitively after trimming, so " WeiXin_H5 " maps to wechat_app. Plain "wx"
     * must match exactly, while "wxpay" matches anywhere in the string.
     */
    private fun appPayChannel(code: String): String? {
        val normalized = code.trim().lowercase()
        return when {
            normalized.contains("wechat") || normalized.contains("weixin") ||
                normalized.contains("wxpay") || normalized == "wx" || normalized == "wx_app" -> "wechat_app"
            normalized.contains("alipay") -> "alipay_app"
            else -> null
        }
    }

    /**
     * Matching is numeric, so "10.0" selects a tier whose amount is "10". An amount with no
     * matching tier clears the tier selection.
     */
    fun onAmount(v: String) {
        val amount = sanitizeAmount(v)
        val matched = _state.value.tiers.firstOrNull { it.rechargeAmount?.toDoubleOrNull() == amount.toDoubleOrNull() }
        _state.value = _state.value.copy(amount = amount, selectedTierId = matched?.tierId)
    }

    /**
     * A tier with no amount is still selected but leaves the typed amount unchanged.
     */
    fun selectTier(tier: RechargeTier) {
        _state.value = _state.value.copy(
            amount = tier.rechargeAmount ?: _state.value.amount,
            selectedTierId = tier.tierId,
        )
    }

    fun selectChannel(code: String) {
        _state.value = _state.value.copy(selectedChannel = code)
    }

    /**
     * Keeps only digits and dots, then at most two decimals from the first fraction part. "12.345"
     * becomes "12.34", "1.2.3" becomes "1.2", and "abc" becomes "".
     */
    private fun sanitizeAmount(v: String): String {
        val cleaned = v.filter { it.isDigit() || it == '.' }
        val parts = cleaned.split("."); if (parts.size > 1) {
            return "${parts[0]}.${parts[1].take(2)}"
        }
        return parts[0]
    }

    fun recharge(
        payAlipay: suspend (orderStr: String) -> AppPayResult,
        payWechat: suspend (WechatPayParams) -> AppPayResult,
    ) {
        // All checks run synchronously on this snapshot, so rejected input only shows a toast and
        // never sets loading. The order is then created from these same values.
        val s0 = _state.value
        if (!s0.rechargeEnabled) { toast("充值功能暂未开放"); return }
        val amt = s0.amount.toDoubleOrNull()
        if (amt == null || amt <= 0) {
            toast("请输入充值金额"); return
        }
        if (amt < s0.minAmount) {
            toast("最低充值 ${s0.minAmount} 云豆"); return
        }
        val channel = s0.selectedChannel
        if (channel.isNullOrBlank()) {
            toast("请选择支付方式"); return
        }

        viewModelScope.launch {
            _state.value = s0.copy(loading = true)
            try {
                val order = repo.createRechargeOrder(s0.amount, channel, s0.selectedTierId)
                // Stored before paying, so the order can be polled again later even if this
                // coroutine ends early.
                pendingOutTradeNo = order.outTradeNo
                val tradeNo = order.outTradeNo
                if (tradeNo.isNullOrBlank()) {
                    // Returning here still runs the finally block, so loading is reset.
                    toast("创建订单成功，但未获取到订单号"); return@launch
                }
                // The channel code decides which injected pay function runs. Alipay receives an
                // empty order string when none was returned.
                val appPay = when (channel) {
                    "alipay_app" -> payAlipay(order.orderStr.orEmpty())
                    "wechat_app" -> {
                        val params = order.payParams ?: run { toast("缺少微信支付参数"); return@launch }
                        payWechat(params)
                    }
                    else -> AppPayResult(success = false, message = "暂不支持该支付方式")
                }
                // The SDK's own message wins. Otherwise cancellation and other failures get
                // different fallback texts, and no polling happens.
                if (!appPay.success) {
                    if (appPay.cancelled) {
                        toast(appPay.message ?: "已取消支付")
                    } else {
                        toast(appPay.message ?: "支付未完成")
                    }
                    return@launch
                }
                // true means paid, false means failed, and null means no decisive status came back
                // in time. In the null case pendingOutTradeNo stays set.
                when (pollRechargeOrder(tradeNo)) {
                    true -> markRechargeSuccess()
                    false -> markRechargeUnfinished()
                    null -> toast("查单超时，请稍后查看云豆余额")
                }
            } catch (e: Exception) {
                handleError(e)
            } finally {
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    /**
     * Does nothing without a pending order. It polls at most 5 times, and a timeout shows nothing.
     */
    fun queryPendingOrder() {
        val tradeNo = pendingOutTradeNo ?: return
        viewModelScope.launch {
            when (pollRechargeOrder(tradeNo, maxAttempts = 5)) {
                true -> markRechargeSuccess()
                false -> markRechargeUnfinished()
                null -> {}
            }
        }
    }

    /**
     * Query exceptions count as an unanswered attempt. Each attempt without a decision waits 1.5
     * s, so the default 15 attempts add up to 22.5 s of delay. Paid is checked first, so a
     * response matching both lists counts as paid.
     */
    private suspend fun pollRechargeOrder(outTradeNo: String, maxAttempts: Int = 15): Boolean? {
        repeat(maxAttempts) {
            val query = runCatching { repo.queryRechargeOrder(outTradeNo) }.getOrNull()
            if (query != null) {
                when {
                    isRechargePaid(query) -> return true
                    isRechargeFailed(query) -> return false
                }
            }
            delay(1500)
        }
        return null
    }

    private fun isRechargePaid(query: QueryRechargeOrderData): Boolean {
        // The boolean flags decide first. Otherwise any of the four status fields must equal a
        // keyword ignoring case, so "success" matches but "PAY_SUCCESS" does not.
        if (query.paid == true || query.isPaid == true) return true
        return listOf(query.status, query.payStatus, query.tradeStatus, query.orderStatus)
            .any { status ->
                status != null && PAID_KEYWORDS.any { keyword ->
                    status.equals(keyword, ignoreCase = true)
                }
            }
    }

    private fun isRechargeFailed(query: QueryRechargeOrderData): Boolean =
        listOf(query.status, query.payStatus, query.tradeStatus, query.orderStatus)
            .any { status ->
                status != null && FAILED_KEYWORDS.any { keyword ->
                    status.equals(keyword, ignoreCase = true)
                }
            }

    private fun markRechargeSuccess() {
        // Clearing the number makes a later queryPendingOrder a no-op.
        pendingOutTradeNo = null
        _state.value = _state.value.copy(
            resultTitle = "充值成功",
            resultMessage = "云豆已到账",
        )
    }

    private fun markRechargeUnfinished() {
        pendingOutTradeNo = null
        _state.value = _state.value.copy(
            resultTitle = "充值未完成",
            resultMessage = "支付未完成或已取消",
        )
    }

    fun dismissResult() {
        // Only the message is cleared, and the title stays in state.
        _state.value = _state.value.copy(resultMessage = null)
    }

    fun loadAgreement() {
        // Content that is already loaded is reused. closeAgreement resets it, so the next call
        // fetches again.
        if (_state.value.agreementContent != null) return
        viewModelScope.launch {
            val content = runCatching { agreementRepo.getContent("recharge") }.getOrNull()
            // A failed fetch, null content or blank content all show the placeholder text.
            _state.value = _state.value.copy(agreementContent = content?.ifBlank { "暂无协议内容" } ?: "暂无协议内容")
        }
    }

    fun closeAgreement() {
        _state.value = _state.value.copy(agreementContent = null)
    }

    companion object {
        /**
         * Both lists are compared with equals ignoring case, so the upper-case entries also match
         * lower-case statuses.
         */
        private val PAID_KEYWORDS = listOf(
            "paid", "success", "TRADE_SUCCESS", "TRADE_FINISHED", "completed", "1", "2",
        )
        private val FAILED_KEYWORDS = listOf(
            "closed", "fail", "failed", "TRADE_CLOSED", "cancel", "cancelled",
        )
    }
}
