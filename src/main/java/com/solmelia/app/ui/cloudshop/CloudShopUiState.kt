/*
 * Holds one snapshot of the cloud shop screen: bean balance, product list, paging flags and
 * purchase progress.
 */
package com.solmelia.app.ui.cloudshop

import com.solmelia.app.data.remote.dto.CloudShopProduct
import com.solmelia.app.data.remote.dto.CloudShopPurchaseData

/**
 * The defaults describe the first frame: initial loading is true, there are no products and
 * nothing is selected for purchase.
 */
data class CloudShopUiState(
    val cloudBeans: String? = null,
    val products: List<CloudShopProduct> = emptyList(),
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val hasMore: Boolean = false,
    val purchaseTarget: CloudShopProduct? = null,
    val purchasing: Boolean = false,
    val purchaseResult: CloudShopPurchaseData? = null,
)
