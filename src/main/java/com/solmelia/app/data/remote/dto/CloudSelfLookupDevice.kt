/*
 * Holds a looked-up device id and untyped online and login flags.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class CloudSelfLookupDevice(
    @LenientString @Json(name = "device_id") val deviceId: String? = null,
    val online: Any? = null,
    @Json(name = "logged_in") val loggedIn: Any? = null
) {
    /**
     * Any result other than true, including null, makes this false.
     */
    val isOnline: Boolean get() = booleanFromAny(online) == true
    val isLoggedIn: Boolean get() = booleanFromAny(loggedIn) == true
}
