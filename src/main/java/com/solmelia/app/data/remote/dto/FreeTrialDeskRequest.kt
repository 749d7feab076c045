package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

// ==================== 试用桌面 ====================
data class FreeTrialDeskRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "machine_id") val machineId: String? = null,
    val id: Int? = null,
)
