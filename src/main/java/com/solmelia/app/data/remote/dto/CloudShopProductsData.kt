/*
 * Page of CloudShopProduct entries read from the JSON key list, with Pagination and a total.
 */
package com.solmelia.app.data.remote.dto

data class CloudShopProductsData(
    val list: List<CloudShopProduct>? = null,
    val pagination: Pagination? = null,
    val total: Int? = null
)
