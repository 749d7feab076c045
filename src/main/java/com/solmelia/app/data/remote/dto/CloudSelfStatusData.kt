/*
 * Holds one decoded self-status response: raw device and yd_info objects, a typed TyCloudInfo
 * block, and several status codes, most of them paired with a display text field.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * Every property is nullable and defaults to null, so absent keys decode to null. The two untyped
 * maps keep nested JSON as Moshi's generic maps, lists, strings, numbers and booleans.
 * manage_status is the only status code without a text companion.
 */
data class CloudSelfStatusData(
    val device: Map<String, Any>? = null,
    @Json(name = "yd_info") val ydInfo: Map<String, Any>? = null,
    @Json(name = "ty_cloud_info") val tyCloudInfo: TyCloudInfo? = null,
    @Json(name = "machine_status") @LenientString val machineStatus: String? = null,
    @Json(name = "machine_status_text") val machineStatusText: String? = null,
    @Json(name = "cloud_status") @LenientString val cloudStatus: String? = null,
    @Json(name = "cloud_status_text") val cloudStatusText: String? = null,
    @LenientString val status: String? = null,
    @Json(name = "status_text") val statusText: String? = null,
    @Json(name = "manage_status") @LenientString val manageStatus: String? = null,
    @Json(name = "handle_status") @LenientString val handleStatus: String? = null,
    @Json(name = "handle_status_text") val handleStatusText: String? = null,
    @Json(name = "handoff_status") @LenientString val handoffStatus: String? = null,
    @Json(name = "handoff_status_text") val handoffStatusText: String? = null
)
