package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.RechargeTier

// Click handler that selects the given recharge tier
internal class SelectTierAction(private val viewModel: RechargeViewModel, private val tier: RechargeTier) : () -> Unit {
    /**
     * Bound to one tier at construction, so each grid cell needs its own instance.
     */
    override fun invoke() {
        viewModel.selectTier(tier)
    }

}
