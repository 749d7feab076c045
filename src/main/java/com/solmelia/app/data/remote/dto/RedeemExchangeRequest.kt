package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 兑换码兑换请求 */
data class RedeemExchangeRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    val code: String,
    @Json(name = "custom_fields") val customFields: List<MallCustomFieldValue>? = null,
    @Json(name = "zone_code") val zoneCode: String? = null,
    @Json(name = "image_code") val imageCode: String? = null,
    @Json(name = "region_id") val regionId: String? = null,
    @Json(name = "image_oid") val imageOid: String? = null,
)
