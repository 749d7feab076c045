/*
 * Holds a signalling WebSocket URL and an auth frame kept as an untyped JSON map.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class CloudSelfConnection(
    @LenientString @Json(name = "signal_ws_url") val signalWsUrl: String? = null,
    @Json(name = "auth_frame") val authFrame: Map<String, Any?>? = null,
)
