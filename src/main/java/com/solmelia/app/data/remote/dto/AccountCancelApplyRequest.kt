/*
 * Request body pairing a token with a user id, which is sent under the JSON key user_id.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class AccountCancelApplyRequest(
    val token: String,
    @Json(name = "user_id") val userId: String,
)
