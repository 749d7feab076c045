/*
 * Payload returned after a withdrawal, holding the remaining bean balance as a nullable string.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class CloudShopWithdrawData(
    @Json(name = "remaining_cloud_beans") @LenientString val remainingCloudBeans: String? = null,
)
