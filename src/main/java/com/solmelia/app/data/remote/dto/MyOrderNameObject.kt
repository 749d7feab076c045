/*
 * Holds the different keys a product or package name may arrive under.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class MyOrderNameObject(
    @Json(name = "product_name") val productName: String? = null,
    val name: String? = null,
    @Json(name = "goods_name") val goodsName: String? = null,
    val title: String? = null,
    @Json(name = "package_name") val packageName: String? = null
) {
    /**
     * Takes the first non-null key in declared order, so an empty productName still beats name,
     * and all null gives "".
     */
    val displayName: String
        get() = productName ?: name ?: goodsName ?: title ?: packageName ?: ""
}
