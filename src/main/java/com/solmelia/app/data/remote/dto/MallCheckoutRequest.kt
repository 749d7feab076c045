/*
 * Describes the JSON body for a mall checkout call. Moshi writes each property under the
 * snake_case key named in @Json, and token and quantity keep their property names.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * Only token through payMethod must be passed. Every later field defaults to null, so callers set
 * just the options an order uses.
 */
data class MallCheckoutRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "product_id") val productId: Int,
    @Json(name = "package_id") val packageId: Int,
    val quantity: Int,
    @Json(name = "pay_method") val payMethod: String,
    @Json(name = "pay_channel") val payChannel: String? = null,
    @Json(name = "zone_code") val zoneCode: String? = null,
    @Json(name = "image_code") val imageCode: String? = null,
    @Json(name = "region_id") val regionId: String? = null,
    @Json(name = "image_oid") val imageOid: String? = null,
    @Json(name = "extra_data_disk_gb") val extraDataDiskGb: Int? = null,
    @Json(name = "custom_fields") val customFields: List<MallCustomFieldValue>? = null,
    @Json(name = "coupon_code") val couponCode: String? = null,
)
