/*
 * Phone details read by Moshi; every field is optional and stays null when absent.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class YdPhoneInfo(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "phone_id") val phoneId: String? = null,
    @Json(name = "os_name") val osName: String? = null,
    val ipv4: String? = null,
    @LenientString val fps: String? = null,
    @LenientString val resolution: String? = null,
    @Json(name = "resolution_text") val resolutionText: String? = null,
)
