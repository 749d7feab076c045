/*
 * Immutable profile screen state; the defaults describe a logged-out, idle screen with zero counts
 * and recharge enabled.
 */
package com.solmelia.app.ui.profile

data class ProfileUiState(
    val loggedIn: Boolean = false,
    val mobile: String? = null,
    val balance: String = "0.00",
    val expiring: Int = 0,
    val activeTotal: Int = 0,
    val unreadCount: Int = 0,
    val realnameVerified: Boolean = false,
    val rechargeEnabled: Boolean = true,
    val showInviteBanner: Boolean = false,
    /** 邀请 banner 的显示状态是否已知 */
    val inviteBannerKnown: Boolean = true,
    val loading: Boolean = false,
)
