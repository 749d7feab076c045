/*
 * One recharge tier as decoded by Moshi; all fields are nullable with null defaults, and amounts
 * use the lenient qualifiers.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

data class RechargeTier(
    @Json(name = "tier_id") @LenientInt val tierId: Int? = null,
    /** 充值金额 */
    @Json(name = "recharge_amount") @LenientString val rechargeAmount: String? = null,
    val label: String? = null,
    /** 赠送金额/余额 */
    @Json(name = "bonus_balance") @LenientString val bonusBalance: String? = null,
    /** 赠送铜板 */
    @Json(name = "bonus_beans") @LenientString val bonusBeans: String? = null,
    @Json(name = "gift_balance") @LenientString val giftBalance: String? = null,
    /** 赠送铜板 */
    @Json(name = "gift_beans") @LenientString val giftBeans: String? = null,
) {
    /**
     * Beans fields are checked before balance fields within each prefix: bonusBalance "5" with
     * giftBeans "10" yields "5", and all four null yields null.
     */
    val bonusText: String?
        get() = bonusBeans ?: bonusBalance ?: giftBeans ?: giftBalance
}
