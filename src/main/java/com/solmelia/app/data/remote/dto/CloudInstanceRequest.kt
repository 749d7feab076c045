/*
 * Minimal body naming one instance with its user and token.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudInstanceRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "instance_id") val instanceId: Int,
)
