/*
 * Immutable recharge screen state, holding payment channel options alongside the entered amount,
 * tier and channel choices, limits and result text.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.RechargeTier

/** 支付渠道：code 为下单用的渠道码（wechat_app / alipay_app），name 为展示名。 */
data class PayChannelOption(
    val code: String,
    val name: String,
)

/**
 * Defaults describe an idle screen: nothing entered or selected, no tiers or channels, minimum
 * 1.0, recharge enabled.
 */
data class RechargeUiState(
    val amount: String = "",
    val tiers: List<RechargeTier> = emptyList(),
    val selectedTierId: Int? = null,
    val channels: List<PayChannelOption> = emptyList(),
    val selectedChannel: String? = null,
    val minAmount: Double = 1.0,
    val rechargeEnabled: Boolean = true,
    val loading: Boolean = false,
    val resultMessage: String? = null,
    val resultTitle: String = "充值结果",
    val agreementContent: String? = null
)
