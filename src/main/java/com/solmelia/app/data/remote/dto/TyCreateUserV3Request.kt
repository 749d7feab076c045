/*
 * Moshi-serialized user-creation body; @Json maps fields to snake_case keys, and userName alone is
 * optional, defaulting to null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class TyCreateUserV3Request(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "ty_zone_id") val tyZoneId: String,
    @Json(name = "org_oid") val orgOid: String,
    @Json(name = "user_name") val userName: String? = null,
)
