/*
 * Request body with token and user id; Moshi writes userId under the JSON key user_id.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class TyAccountSyncRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
)
