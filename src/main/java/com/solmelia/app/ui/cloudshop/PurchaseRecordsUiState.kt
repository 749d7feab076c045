/*
 * Holds the purchase records list with its refresh, first-load and more-pages flags.
 */
package com.solmelia.app.ui.cloudshop

import com.solmelia.app.data.remote.dto.CloudShopOrder

data class PurchaseRecordsUiState(
    val list: List<CloudShopOrder> = emptyList(),
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val hasMore: Boolean = false,
)
