/*
 * Holds payment parameters that Moshi fills from JSON where each key may come in a lowercase or
 * camelCase spelling; the resolved getters below merge each pair, so callers read one value per
 * parameter.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * 支付参数，兼容 appid/appId 等两种字段名；JSON 中的 package 字段映射为 packageValue。
 */
data class WechatPayParams(
    val appid: String? = null,
    val appId: String? = null,
    val partnerid: String? = null,
    val partnerId: String? = null,
    val prepayid: String? = null,
    val prepayId: String? = null,
    @Json(name = "package") val packageValue: String? = null,
    val noncestr: String? = null,
    val nonceStr: String? = null,
    @LenientString val timestamp: String? = null,
    @LenientString val timeStamp: String? = null,
    val sign: String? = null,
) {
    /**
     * Lowercase wins when both are present: appid "a" with appId "b" yields "a"; the result is
     * null only when both keys are missing.
     */
    val resolvedAppId: String? get() = appid ?: appId
    val resolvedPartnerId: String? get() = partnerid ?: partnerId
    val resolvedPrepayId: String? get() = prepayid ?: prepayId
    val resolvedNonceStr: String? get() = noncestr ?: nonceStr
    val resolvedTimeStamp: String? get() = timestamp ?: timeStamp
}
