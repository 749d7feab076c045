/*
 * Holds session setup data and checks that the fields needed for a remote connection are present.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class CloudSelfSessionData(
    @LenientInt @Json(name = "instance_id") val instanceId: Int? = null,
    val device: CloudSelfSessionDevice? = null,
    val session: CloudSelfSessionInfo? = null,
    val connection: CloudSelfConnection? = null,
    @Json(name = "ice_config") val iceConfig: CloudSelfIceConfig? = null
) {
    /**
     * Returns a message for the first gap, checked in the order device, access code, signal token,
     * then connection, or null when complete.
     */
    fun missingRemoteField(deviceIdFallback: String? = null): String? {
        // The fallback applies only when the device or its id is null; a blank id still fails.
        val remoteDeviceId = device?.deviceId ?: deviceIdFallback
        if (remoteDeviceId.isNullOrBlank()) return "设备信息不完整"
        if (session?.accessCode.isNullOrBlank()) return "会话令牌不完整"
        if (session?.signalToken.isNullOrBlank()) return "会话令牌不完整"
        if (connection?.signalWsUrl.isNullOrBlank() || connection?.authFrame.isNullOrEmpty()) {
            return "连接参数不完整"
        }
        return null
    }
}
