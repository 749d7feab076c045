/*
 * Carries a shop's Alipay binding flag, account and name, and any absent key leaves its field
 * null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudShopAlipayData(
    @Json(name = "alipay_bound") val alipayBound: Boolean? = null,
    @Json(name = "alipay_account") val alipayAccount: String? = null,
    @Json(name = "alipay_name") val alipayName: String? = null
)
