package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 创建桌面请求字段，**无** user_oid、无 jwt。 */
data class TyCreateDesktopV3Request(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "ty_zone_id") val tyZoneId: String,
    @Json(name = "ty_desktop_product_id") val tyDesktopProductId: Int,
    @Json(name = "plan_id") val planId: Int,
    @Json(name = "image_oid") val imageOid: String,
    @Json(name = "subnet_oid") val subnetOid: String,
)
