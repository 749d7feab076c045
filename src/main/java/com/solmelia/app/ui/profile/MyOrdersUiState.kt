/*
 * Holds the immutable state of the orders screen: list paging, the expanded order's detail and
 * payment progress, changed by copying.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.MyOrderDetail
import com.solmelia.app.data.remote.dto.MyOrderItem

data class MyOrdersUiState(
    val tab: String = "",
    val orders: List<MyOrderItem> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = true,
    val loading: Boolean = true,
    val initialized: Boolean = false,
    val refreshing: Boolean = false,
    val expandedOrderNo: String = "",
    val orderDetail: MyOrderDetail? = null,
    val detailLoading: Boolean = false,
    val paying: Boolean = false,
    val payingOrderNo: String? = null,
    val successOrderNo: String? = null,
    val orderTitleMap: Map<String, String> = emptyMap(),
)
