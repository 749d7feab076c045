package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

// ── 云机 ──────────────────────────────────────────

data class CloudAllocateRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "instance_id") val instanceId: Int,
    @Json(name = "yd_user_id") val ydUserId: String
)
