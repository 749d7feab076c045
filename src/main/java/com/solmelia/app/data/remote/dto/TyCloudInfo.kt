/*
 * Holds one cloud desktop record as read from JSON by Moshi, with @Json mapping the snake_case
 * keys to camelCase properties. Every property is nullable and defaults to null, so a missing key
 * leaves its field null instead of failing the parse.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * Fields marked LenientString are read by whatever adapter the Moshi instance registers for that
 * qualifier. The deskReady and canAddDisk fields are typed Any?, so Moshi stores whatever JSON
 * value arrives (string, number as Double, boolean, map, list or null), and callers must check its
 * type before use.
 */
data class TyCloudInfo(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "desktop_name") val desktopName: String? = null,
    val nickname: String? = null,
    @LenientString val cpu: String? = null,
    @LenientString val memory: String? = null,
    @Json(name = "desktop_oid") val desktopOid: String? = null,
    @Json(name = "os_name") val osName: String? = null,
    @Json(name = "os_type") val osType: String? = null,
    @Json(name = "vpc_name") val vpcName: String? = null,
    @Json(name = "user_name") val userName: String? = null,
    @Json(name = "create_time") @LenientString val createTime: String? = null,
    @Json(name = "expire_time") @LenientString val expireTime: String? = null,
    @Json(name = "desktop_synced") val desktopSynced: Boolean? = null,
    @Json(name = "desk_ready") val deskReady: Any? = null,
    @Json(name = "cloud_status") @LenientString val cloudStatus: String? = null,
    @LenientString val status: String? = null,
    @Json(name = "cloud_status_text") val cloudStatusText: String? = null,
    @Json(name = "status_text") val statusText: String? = null,
    @Json(name = "manage_status") @LenientString val manageStatus: String? = null,
    @Json(name = "can_add_disk") val canAddDisk: Any? = null,
    @Json(name = "data_disk_text") @LenientString val dataDiskText: String? = null,
    @Json(name = "data_disk_gb") @LenientString val dataDiskGb: String? = null
)
