package com.solmelia.app.ui.cloudshop

/** 提现申请状态。 */
data class WithdrawApplyUiState(
    val cloudBeans: String? = null,
    val alipayBound: Boolean = false,
    val alipayAccount: String? = null,
    val alipayName: String? = null,
    val beans: String = "",
    val inputName: String = "",
    val inputAccount: String = "",
    val agreed: Boolean = false,
    val withdrawalTitle: String = "提现说明",
    val withdrawalContent: String = "",
    val loading: Boolean = false,
    val showProtocol: Boolean = false,
    val done: Boolean = false,
)
