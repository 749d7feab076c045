/*
 * Maps one promotion entry from JSON through Moshi, tolerating loosely typed ID fields, and
 * derives a single usable group ID from the item's own IDs or those of its nested product.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/**
 * 促销活动中的单个商品项，包含商品信息和营销文案。
 */
data class PromoItem(
    @Json(name = "group_id") @LenientInt val groupId: Int? = null,
    @Json(name = "product_group_id") @LenientInt val productGroupId: Int? = null,
    val product: MallProduct? = null,
    @Json(name = "package") val packageInfo: MallPackage? = null,
    @Json(name = "marketing_text") val marketingText: String? = null
) {
    /** 按顺序从多个来源中取第一个大于 0 的组 ID。 */
    val resolvedGroupId: Int?
        get() {
            // Nulls are dropped, and zero or negative values are skipped. For example, groupId=0,
            // productGroupId=null and product.groupId=7 give 7. If nothing is positive, the result
            // is null.
            return listOfNotNull(groupId, productGroupId, product?.groupId, product?.productGroupId).firstOrNull { it > 0 }
        }
}
