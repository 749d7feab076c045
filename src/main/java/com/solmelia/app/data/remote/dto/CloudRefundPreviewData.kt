package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

/**
 * 退款预估。
 */
data class CloudRefundPreviewData(
    val refundable: Boolean? = null,
    val reason: String? = null,
    @Json(name = "instance_id") @LenientInt val instanceId: Int? = null,
    @Json(name = "order_no") @LenientString val orderNo: String? = null,
    @Json(name = "product_name") val productName: String? = null,
    @Json(name = "package_name") val packageName: String? = null,
    @Json(name = "order_amount") @LenientString val orderAmount: String? = null,
    @Json(name = "pay_method") val payMethod: String? = null,
    @Json(name = "first_day_fee") @LenientString val firstDayFee: String? = null,
    @Json(name = "cycle_days") @LenientString val cycleDays: String? = null,
    @Json(name = "used_days") @LenientString val usedDays: String? = null,
    @Json(name = "daily_amount") @LenientString val dailyAmount: String? = null,
    @Json(name = "refund_amount") @LenientString val refundAmount: String? = null,
    val formula: String? = null,
)
