/*
 * Page of CloudShopOrder entries, with Pagination and a total; any of the three may be null.
 */
package com.solmelia.app.data.remote.dto

data class CloudShopOrdersData(
    val orders: List<CloudShopOrder>? = null,
    val pagination: Pagination? = null,
    val total: Int? = null
)
