/*
 * Request body with the same fields as the packages request plus the chosen package id, sent as
 * snake_case keys.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudRenewPreviewRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "instance_id") val instanceId: Int,
    @Json(name = "package_id") val packageId: Int,
)
