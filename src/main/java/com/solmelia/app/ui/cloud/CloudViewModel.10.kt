package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudCheckoutData
import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.pay.AppPayResult
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class CloudViewModel : BaseViewModel() {
    private val repo = ServiceLocator.cloudRepository

    private val _state = MutableStateFlow(CloudUiState())

    /**
     * 处理下单结果：按支付方式发起支付，再轮询订单状态。
     */
    private suspend fun handleCheckoutResult(
        data: CloudCheckoutData,
        method: String,
        successMessage: String,
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (WechatPayParams) -> AppPayResult,
    ) {
        val orderNo = data.orderNo
        // The order number is kept until payment is confirmed, so it survives a cancelled or
        // timed-out payment.
        if (orderNo != null) _state.value = _state.value.copy(lastOrderNo = orderNo)
        // Yundou or already-paid orders skip the payment SDK, and a missing order number counts as
        // success.
        if (method == "yundou" || data.isPaid()) {
            if (orderNo == null || pollOrder(orderNo, 3)) {
                toast(successMessage)
                _state.value = _state.value.copy(lastOrderNo = null)
            } else {
                throw IllegalStateException("云豆支付未完成")
            }
            return
        }
        val result = when (method) {
            "alipay" -> payAlipay(data.orderStr.orEmpty())
            "wechat" -> {
                val params = data.payParams
                if (params == null) {
                    toast("缺少微信支付参数")
                    return
                }
                payWechat(params)
            }
            else -> AppPayResult(false, message = "暂不支持该支付方式")
        }
        when {
            !result.success -> {
                toast(result.message ?: if (result.cancelled) "已取消支付" else "支付未完成")
                // Two more checks follow a failed or cancelled payment; the outcome is ignored and
                // lastOrderNo stays set.
                if (orderNo != null) pollOrder(orderNo, attempts = 2)
            }
            orderNo == null -> toast("查单超时，请稍后查看订单状态")
            pollOrder(orderNo) -> {
                toast(successMessage)
                _state.value = _state.value.copy(lastOrderNo = null)
            }
            else -> toast("查单超时，请稍后查看订单状态")
        }
    }

    /** 最多轮询 attempts 次订单，支付成功时返回 true。 */
    private suspend fun pollOrder(orderNo: String, attempts: Int = 15): Boolean {
        // The default 15 attempts wait up to about 22.5 seconds (15 × 1500 ms).
        repeat(attempts) {
            // A failed query counts as an unpaid attempt, so a network error does not end polling
            // early.
            val order = runCatching { repo.queryOrder(orderNo) }.getOrNull()
            if (order != null && order.isPaid()) return true
            delay(1500)
        }
        return false
    }

}
