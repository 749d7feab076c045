package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * If both keys arrive, the snake_case list wins even when empty, because the fallback only applies
 * on null.
 */
data class CloudSelfIceConfig(
    @Json(name = "ice_servers") val iceServers: List<CloudSelfIceServer>? = null,
    @Json(name = "iceServers") val iceServersCamel: List<CloudSelfIceServer>? = null,
) {
    /** Prefers the snake_case list, then the camelCase one, else empty. */
    val resolvedIceServers: List<CloudSelfIceServer>
        get() = iceServers ?: iceServersCamel ?: emptyList()
}
