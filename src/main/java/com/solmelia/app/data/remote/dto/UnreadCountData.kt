package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/** 未读通知数 data；count 与 unread_count 二选一。 */
data class UnreadCountData(
    @LenientInt val count: Int? = null,
    @Json(name = "unread_count") @LenientInt val unreadCount: Int? = null,
) {
    /** count wins when both arrive; 0 when neither does. */
    val value: Int get() = count ?: unreadCount ?: 0
}
