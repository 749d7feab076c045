/*
 * Carries the login response, reading id and user_id through LenientString so either can arrive as
 * a string.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class LoginData(
    val token: String? = null,
    @LenientString val id: String? = null,
    @LenientString @Json(name = "user_id") val userId: String? = null,
    @Json(name = "client_type") val clientType: String? = null,
    val mobile: String? = null,
    val cancelled: Boolean? = null,
    val disabled: Boolean? = null
) {
    /**
     * Prefers id over userId when both are set; null only if both are missing.
     */
    val memberId: String? get() = id ?: userId
}
