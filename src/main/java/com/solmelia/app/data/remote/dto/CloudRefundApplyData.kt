package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

/** 退款申请结果。 */
data class CloudRefundApplyData(
    @Json(name = "record_id") @LenientInt val recordId: Int? = null,
    @Json(name = "refund_amount") @LenientString val refundAmount: String? = null,
    @Json(name = "refund_status") @LenientInt val refundStatus: Int? = null,
    @Json(name = "refund_status_text") val refundStatusText: String? = null
)
