/*
 * Holds one invite reward record as Moshi reads it from snake_case JSON keys, and any field may be
 * null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/**
 * Here `rewardBeans` is an Int, while InviteInfoData keeps its own as a String.
 */
data class InviteRecordItem(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "invitee_mobile") val inviteeMobile: String? = null,
    val time: String? = null,
    @Json(name = "reward_beans") @LenientInt val rewardBeans: Int? = null,
    @Json(name = "reward_status") @LenientInt val rewardStatus: Int? = null,
    @Json(name = "reward_status_text") val rewardStatusText: String? = null
)
