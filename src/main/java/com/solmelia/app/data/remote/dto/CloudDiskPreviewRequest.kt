/*
 * Body for previewing an added disk size. Here addSize is required, not optional.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudDiskPreviewRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "instance_id") val instanceId: Int,
    @Json(name = "add_size") val addSize: Int,
)
