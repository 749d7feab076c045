/*
 * Describes one order entry whose product and package names may come from many flat keys or from
 * nested name objects, and merges them into one label.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class MyOrderSubItem(
    val status: String? = null,
    @Json(name = "status_text") val statusText: String? = null,
    @Json(name = "product_name") val productName: String? = null,
    val name: String? = null,
    @Json(name = "goods_name") val goodsName: String? = null,
    val title: String? = null,
    @Json(name = "product_title") val productTitle: String? = null,
    @Json(name = "package_name") val packageName: String? = null,
    @Json(name = "plan_name") val planName: String? = null,
    @Json(name = "package_title") val packageTitle: String? = null,
    @Json(name = "sku_name") val skuName: String? = null,
    @Json(name = "spec_name") val specName: String? = null,
    val product: MyOrderNameObject? = null,
    @Json(name = "package") val packageInfo: MyOrderNameObject? = null
) {
    val displayName: String
        get() {
            // Flat keys win over the nested product; a missing nested object yields "" rather than
            // null. A non-null but blank key still stops the chain, hiding later keys.
            val productName = productName ?: name ?: goodsName ?: title ?: productTitle ?: product?.displayName.orEmpty()
            val packageName = packageName ?: planName ?: packageTitle ?: skuName ?: specName ?: packageInfo?.displayName.orEmpty()
            // Blank parts are dropped: "Tea" and "Large" give "Tea · Large", "Tea" and " " give
            // "Tea".
            return when {
                productName.isNotBlank() && packageName.isNotBlank() -> "$productName · $packageName"
                productName.isNotBlank() -> productName
                packageName.isNotBlank() -> packageName
                else -> ""
            }
        }
}
