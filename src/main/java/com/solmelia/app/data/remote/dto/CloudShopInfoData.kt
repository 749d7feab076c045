/*
 * Carries shop wallet details: a cloud bean balance held as a String, the same Alipay fields as
 * CloudShopAlipayData, and withdrawal title and content text.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * Absent keys decode to the null defaults.
 */
data class CloudShopInfoData(
    @Json(name = "cloud_beans") @LenientString val cloudBeans: String? = null,
    @Json(name = "alipay_bound") val alipayBound: Boolean? = null,
    @Json(name = "alipay_account") val alipayAccount: String? = null,
    @Json(name = "alipay_name") val alipayName: String? = null,
    @Json(name = "withdrawal_title") val withdrawalTitle: String? = null,
    @Json(name = "withdrawal_content") val withdrawalContent: String? = null
)
