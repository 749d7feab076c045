package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * 预览价格请求体；规格相关字段均为可选。
 */
data class MallPreviewPriceRequest(
    @Json(name = "product_id") val productId: Int,
    @Json(name = "package_id") val packageId: Int,
    val quantity: Int,
    /** 可用区与镜像代码 */
    @Json(name = "zone_code") val zoneCode: String? = null,
    @Json(name = "image_code") val imageCode: String? = null,
    /** 地域标识 */
    @Json(name = "region_id") val regionId: String? = null,
    /** 镜像标识 */
    @Json(name = "image_oid") val imageOid: String? = null,
    /** 额外数据盘 GiB */
    @Json(name = "extra_data_disk_gb") val extraDataDiskGb: Int? = null,
    /** 自定义字段 */
    @Json(name = "custom_fields") val customFields: List<MallCustomFieldValue>? = null,
    /** 优惠券码；可选 */
    @Json(name = "coupon_code") val couponCode: String? = null,
)
