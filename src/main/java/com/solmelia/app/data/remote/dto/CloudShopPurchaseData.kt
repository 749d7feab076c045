/*
 * Moshi shape of a purchase result: the order number, a list of codes and the remaining cloud bean
 * balance, each nullable.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class CloudShopPurchaseData(
    @Json(name = "order_sn") val orderSn: String? = null,
    val codes: List<String>? = null,
    @Json(name = "remaining_cloud_beans") @LenientString val remainingCloudBeans: String? = null
)
