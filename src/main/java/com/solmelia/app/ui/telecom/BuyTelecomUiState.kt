/*
 * Holds the screen state for buying a desktop product: the loaded option lists, the chosen index
 * into each list, account dialog fields, progress overlay values and a success message. Selections
 * are stored as plain indices. The computed properties resolve those indices against the lists on
 * every read, so an index past the end yields null instead of throwing.
 */
package com.solmelia.app.ui.telecom

import com.solmelia.app.data.remote.dto.TyDesktopPlan
import com.solmelia.app.data.remote.dto.TyDesktopProduct
import com.solmelia.app.data.remote.dto.TyOrg
import com.solmelia.app.data.remote.dto.TyResourcePool
import com.solmelia.app.data.remote.dto.TySubnet
import com.solmelia.app.data.remote.dto.TyZoneImage
import com.solmelia.app.ui.profile.ProfileCreateProgressStatus

/**
 * Loading defaults to true, so a fresh state shows the screen as loading before any list arrives.
 */
data class BuyTelecomUiState(
    val loading: Boolean = true,
    val submitting: Boolean = false,
    val products: List<TyDesktopProduct> = emptyList(),
    val pools: List<TyResourcePool> = emptyList(),
    val images: List<TyZoneImage> = emptyList(),
    val subnets: List<TySubnet> = emptyList(),
    val orgs: List<TyOrg> = emptyList(),

    val selectedProductIndex: Int = 0,
    val selectedPlanIndex: Int = 0,
    val selectedPoolIndex: Int = 0,
    val selectedImageIndex: Int = 0,
    val selectedSubnetIndex: Int = 0,
    val selectedOrgIndex: Int = 0,

    val userBalance: String? = null,
    val ctccAccount: String = "",
    val ctccEmail: String = "",
    val showCtccDialog: Boolean = false,

    val showProgress: Boolean = false,
    val progressStatus: ProfileCreateProgressStatus = ProfileCreateProgressStatus.Creating,
    val progressTitle: String = "",
    val progressDesc: String = "",
    val progressPercent: Int = 0,
    val successMessage: String? = null,
) {
    val selectedProduct: TyDesktopProduct? get() = products.getOrNull(selectedProductIndex)
    /**
     * The plan list comes from the selected product, so selectedPlanIndex only has meaning
     * relative to the current selectedProductIndex.
     */
    val plans: List<TyDesktopPlan> get() = selectedProduct?.plans ?: emptyList()
    val selectedPlan: TyDesktopPlan? get() = plans.getOrNull(selectedPlanIndex)
    val selectedPool: TyResourcePool? get() = pools.getOrNull(selectedPoolIndex)
    val selectedImage: TyZoneImage? get() = images.getOrNull(selectedImageIndex)
    val selectedSubnet: TySubnet? get() = subnets.getOrNull(selectedSubnetIndex)
    val selectedOrg: TyOrg? get() = orgs.getOrNull(selectedOrgIndex)
    /**
     * Falls back to "0.00" when no plan resolves, for example with an empty product list or index
     * 3 into two plans; otherwise the plan's price string passes through unchanged.
     */
    val payableAmount: String get() = selectedPlan?.price ?: "0.00"
}
