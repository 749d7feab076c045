/*
 * Moshi request body for renaming an instance, sending its snake_case id and the new nickname.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudTyRenameRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "instance_id") val instanceId: Int,
    val nickname: String,
)
