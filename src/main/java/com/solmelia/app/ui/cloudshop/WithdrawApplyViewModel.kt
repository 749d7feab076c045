/*
 * Drives a withdrawal application form whose whole UI state lives in one StateFlow, replaced by a
 * copy on every change. Creation triggers one coroutine that fetches the balance and agreement
 * text, then the Alipay binding, then a separate agreement source only if the text is still blank.
 * The input handlers edit the form fields. submit checks the amount, balance, Alipay fields and
 * agreement in that order, toasting and stopping at the first failure, then sends the request.
 */
package com.solmelia.app.ui.cloudshop

import androidx.lifecycle.viewModelScope
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WithdrawApplyViewModel : BaseViewModel() {

    private val repo = ServiceLocator.cloudShopRepository
    private val agreementRepo = ServiceLocator.agreementRepository

    private val _state = MutableStateFlow(WithdrawApplyUiState())
    val state: StateFlow<WithdrawApplyUiState> = _state.asStateFlow()

    init { load() }

    private fun load() {
        viewModelScope.launch {
            // Each fetch is wrapped in runCatching, so a failed call leaves the current values and
            // the later fetches still run; a null title or content keeps the earlier value.
            runCatching { repo.getInfo() }.getOrNull()?.let { info ->
                _state.value = _state.value.copy(
                    cloudBeans = info.cloudBeans,
                    withdrawalTitle = info.withdrawalTitle ?: _state.value.withdrawalTitle,
                    withdrawalContent = info.withdrawalContent ?: _state.value.withdrawalContent
                )
            }
            runCatching { repo.getAlipay() }.getOrNull()?.let { alipay ->
                _state.value = _state.value.copy(
                    alipayBound = alipay.alipayBound == true,
                    alipayAccount = alipay.alipayAccount,
                    alipayName = alipay.alipayName
                )
            }
            // 若云商信息内未带提现协议内容，再调独立接口兜底
            if (_state.value.withdrawalContent.isBlank()) {
                runCatching { agreementRepo.getWithdrawalContent() }.getOrNull()?.let { (title, content) ->
                    _state.value = _state.value.copy(
                        withdrawalTitle = title, withdrawalContent = content)
                }
            }
        }
    }

    fun onBeans(v: String) {
        // Keeps digits only, capped at nine characters, so "12a3" becomes "123" and any result
        // fits in an Int for submit.
        _state.value = _state.value.copy(beans = v.filter { it.isDigit() }.take(9))
    }

    fun onName(v: String) { _state.value = _state.value.copy(inputName = v) }
    fun onAccount(v: String) { _state.value = _state.value.copy(inputAccount = v) }
    fun onAgreed(v: Boolean) { _state.value = _state.value.copy(agreed = v) }

    fun showProtocol() { _state.value = _state.value.copy(showProtocol = true) }
    fun dismissProtocol() { _state.value = _state.value.copy(showProtocol = false) }

    fun submit() {
        val s = _state.value
        val beans = s.beans.toIntOrNull()
        if (beans == null || beans <= 0) { toast("请输入提现数量"); return }
        // A missing or unparseable balance counts as 0.0, so every amount is rejected; with
        // balance "100.5", 100 passes and 101 fails.
        val maxBeans = s.cloudBeans?.toDoubleOrNull() ?: 0.0
        if (beans > maxBeans) { toast("提现数量不能超过余额"); return }
        if (!s.alipayBound) {
            if (s.inputName.isBlank()) { toast("请输入支付宝姓名"); return }
            if (s.inputAccount.isBlank()) { toast("请输入支付宝账号"); return }
        }
        if (!s.agreed) { toast("请阅读并同意提现服务协议"); return }

        viewModelScope.launch {
            // Copies the validated snapshot s, so edits made after validation are overwritten
            // here.
            _state.value = s.copy(loading = true)
            try {
                repo.withdraw(
                    beansAmount = beans,
                    alipayName = if (s.alipayBound) null else s.inputName,
                    alipayAccount = if (s.alipayBound) null else s.inputAccount
                )
                toast("提现申请已提交")
                _state.value = _state.value.copy(done = true)
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // Runs on success and failure, so loading is always cleared.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }
}
