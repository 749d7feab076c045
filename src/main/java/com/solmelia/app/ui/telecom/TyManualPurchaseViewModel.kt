/*
 * Runs a manual purchase screen. load fills one state flow with the user's profile, balance and
 * product catalogue, and the select and quantity methods edit choices in that state by replacing
 * it with a copy. submit checks a snapshot of the choices and the profile, then places an order
 * through the balance, Alipay or WeChat route. handlePayResult either finishes at once or passes
 * the order to the Alipay or WeChat callback that the caller supplies.
 */
package com.solmelia.app.ui.telecom

import androidx.lifecycle.viewModelScope
import com.solmelia.app.data.remote.dto.TyManualCheckoutData
import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.pay.AppPayResult
import com.solmelia.app.ui.BaseViewModel
import com.solmelia.app.ui.util.isCtccProfileComplete
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TyManualPurchaseViewModel : BaseViewModel() {

    private val manualRepo = ServiceLocator.tyManualRepository
    private val userRepo = ServiceLocator.userRepository

    private val _state = MutableStateFlow(TyManualPurchaseUiState())
    val state: StateFlow<TyManualPurchaseUiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            try {
                val info = userRepo.getUserInfo()
                val products = manualRepo.getProducts()
                _state.value = _state.value.copy(
                    loading = false,
                    products = products,
                    userBalance = info.balance,
                    ctccAccount = info.ctccAccount.orEmpty(),
                    ctccEmail = info.ctccEmail.orEmpty()
                )
            } catch (e: Exception) {
                // On failure only the loading flag is cleared, so products and balance keep
                // whatever values they held before.
                handleError(e)
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    fun selectProduct(index: Int) {
        // Changing the product resets the dependent selections.
        _state.value = _state.value.copy(
            selectedProductIndex = index,
            selectedPlanIndex = 0,
            selectedPoolIndex = 0,
            selectedOsIndex = 0
        )
    }

    fun selectPlan(index: Int) {
        _state.value = _state.value.copy(selectedPlanIndex = index)
    }

    fun selectPool(index: Int) {
        _state.value = _state.value.copy(selectedPoolIndex = index)
    }

    fun selectOs(index: Int) {
        _state.value = _state.value.copy(selectedOsIndex = index)
    }

    fun selectPayMethod(method: String) {
        _state.value = _state.value.copy(payMethod = method)
    }

    fun incQty() {
        // Quantity stays within 1..99; for example 99 + 1 is coerced back to 99, and decQty turns
        // 1 - 1 back into 1.
        _state.value = _state.value.copy(quantity = (_state.value.quantity + 1).coerceAtMost(99))
    }

    fun decQty() {
        _state.value = _state.value.copy(quantity = (_state.value.quantity - 1).coerceAtLeast(1))
    }

    fun openCtccDialog() {
        _state.value = _state.value.copy(showCtccDialog = true)
    }

    fun closeCtccDialog() {
        _state.value = _state.value.copy(showCtccDialog = false)
    }

    fun saveCtccProfile(account: String, email: String) {
        viewModelScope.launch {
            try {
                userRepo.saveCtccProfile(account, email)
                // State changes only after the repository call returns, so a failed save keeps the
                // dialog open and the old values shown.
                _state.value = _state.value.copy(ctccAccount = account, ctccEmail = email, showCtccDialog = false)
                toast("资料已保存")
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    fun submit(
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (WechatPayParams) -> AppPayResult,
        onSuccess: () -> Unit
    ) {
        // The state is read once here, and the launched order uses this snapshot even if
        // selections change while it runs.
        val s = _state.value
        if (!isCtccProfileComplete(s.ctccAccount, s.ctccEmail)) {
            _state.value = _state.value.copy(showCtccDialog = true)
            toast("请先完善天翼资料")
            return
        }
        // Each missing choice stops with its own message. Pools and systems are looked up with
        // getOrNull, so an index out of range counts as missing.
        val goodsId = s.selectedProduct?.id ?: return toast("请选择商品")
        val spec = s.selectedPlan?.id ?: return toast("请选择套餐")
        val pool = s.pools.getOrNull(s.selectedPoolIndex)?.id ?: return toast("请选择资源池")
        val os = s.operatingSystems.getOrNull(s.selectedOsIndex)?.id ?: return toast("请选择操作系统")
        // The balance check happens before launching, so no purchase request is sent when it
        // fails.
        if (s.yundouDisabled) return toast("云豆余额不足")

        viewModelScope.launch {
            _state.value = _state.value.copy(submitting = true)
            try {
                // Any payMethod other than "yundou" or "alipay" goes to the WeChat purchase.
                val data = when (s.payMethod) {
                    "yundou" -> manualRepo.purchaseBalance(goodsId, spec, pool, os, s.ctccEmail, s.quantity)
                    "alipay" -> manualRepo.purchaseAlipay(goodsId, spec, pool, os, s.ctccEmail, s.quantity)
                    else -> manualRepo.purchaseWechat(goodsId, spec, pool, os, s.ctccEmail, s.quantity)
                }
                handlePayResult(data, s.payMethod, payAlipay, payWechat, onSuccess)
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // The submitting flag is cleared whether the order succeeds or fails.
                _state.value = _state.value.copy(submitting = false)
            }
        }
    }

    private suspend fun handlePayResult(
        data: TyManualCheckoutData,
        payMethod: String,
        payAlipay: suspend (String) -> AppPayResult,
        payWechat: suspend (WechatPayParams) -> AppPayResult,
        onSuccess: () -> Unit
    ) {
        // Balance purchases count as done without checking isPaid. For other methods, isPaid skips
        // the external payment step.
        if (payMethod == "yundou" || data.isPaid()) {
            toast("开通成功")
            onSuccess()
            return
        }
        val result = when {
            // A missing orderStr is passed to the Alipay callback as an empty string.
            payMethod == "alipay" -> payAlipay(data.orderStr.orEmpty())
            payMethod == "wechat" -> {
                val p = data.payParams ?: return toast("缺少微信支付参数")
                payWechat(p)
            }
            else -> AppPayResult(success = false, message = "暂不支持该支付方式")
        }
        if (result.success) {
            toast("支付成功")
            onSuccess()
        } else if (!result.cancelled) {
            toast(result.message ?: "支付未完成")
        }
    }
}
