/*
 * Describes a product reference read from JSON, keeping group ids from two separate keys, group_id
 * and product_group_id.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/** 商品引用；展示名依次取 name、title，兜底「商品」。 */
data class CloudProductRef(
    @LenientInt val id: Int? = null,
    val name: String? = null,
    val title: String? = null,
    @Json(name = "open_type") val openType: String? = null,
    @Json(name = "api_channel") val apiChannel: String? = null,
    @Json(name = "group_id") @LenientInt val groupId: Int? = null,
    @Json(name = "product_group_id") @LenientInt val productGroupId: Int? = null
) {
    /**
     * Never null; an empty name is returned as is, since only a null name falls through to title
     * and then to "商品".
     */
    val displayName: String get() = name ?: title ?: "商品"
}
