/*
 * Holds the device id of a session payload, annotated LenientString.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class CloudSelfSessionDevice(
    @LenientString @Json(name = "device_id") val deviceId: String? = null
)
