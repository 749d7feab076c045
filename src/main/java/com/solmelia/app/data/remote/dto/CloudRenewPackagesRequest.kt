/*
 * Request body of token, user id and instance id, sent with snake_case id keys.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudRenewPackagesRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "instance_id") val instanceId: Int,
)
