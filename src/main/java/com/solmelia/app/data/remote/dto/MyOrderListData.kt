/*
 * Groups a page of order items with paging info and a total, and every field may be null.
 */
package com.solmelia.app.data.remote.dto

data class MyOrderListData(
    val list: List<MyOrderItem>? = null,
    val pagination: Pagination? = null,
    val total: Int? = null
)
