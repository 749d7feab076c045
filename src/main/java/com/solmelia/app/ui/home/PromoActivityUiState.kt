package com.solmelia.app.ui.home

import com.solmelia.app.data.remote.dto.InviteInfoData
import com.solmelia.app.data.remote.dto.MallGroup
import com.solmelia.app.data.remote.dto.PromoCurrentData
import com.solmelia.app.data.remote.dto.PromoItem
import com.solmelia.app.data.remote.dto.RechargeTier

/** 活动页屏幕状态：当前活动 + 商品列表 + 分组 + 充值档位。 */
data class PromoActivityUiState(
    val loading: Boolean = true,
    val promo: PromoCurrentData? = null,
    val items: List<PromoItem> = emptyList(),
    val groups: List<MallGroup> = emptyList(),
    val selectedGroupIndex: Int = 0,
    /** Id -> 最低价。 */
    val minPriceMap: Map<Int, Double> = emptyMap(),
    /** 邀请信息；未加载时为 null。 */
    val inviteInfo: InviteInfoData? = null,
    /** 充值开关。 */
    val rechargeEnabled: Boolean = true,
    /** 储值档位。 */
    val giftTiers: List<RechargeTier> = emptyList()
)
