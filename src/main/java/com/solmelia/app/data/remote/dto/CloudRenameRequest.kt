package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * 云电脑改名。
 */
data class CloudRenameRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "instance_id") val instanceId: Int,
    @Json(name = "machine_name") val machineName: String,
)
