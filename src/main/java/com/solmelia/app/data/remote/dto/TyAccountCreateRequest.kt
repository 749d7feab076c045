/*
 * Request body with token, user id and email; Moshi writes userId under the JSON key user_id.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class TyAccountCreateRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    val email: String,
)
