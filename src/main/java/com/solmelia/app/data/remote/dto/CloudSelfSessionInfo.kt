/*
 * Holds the access code and signal token; missingRemoteField requires both to be non-blank.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class CloudSelfSessionInfo(
    @LenientString @Json(name = "access_code") val accessCode: String? = null,
    @LenientString @Json(name = "signal_token") val signalToken: String? = null
)
