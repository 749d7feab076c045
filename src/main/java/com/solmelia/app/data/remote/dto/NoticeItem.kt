/*
 * Models one notice whose read state comes as an integer flag.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class NoticeItem(
    @LenientInt val id: Int? = null,
    val title: String? = null,
    val content: String? = null,
    @Json(name = "send_time_text") val sendTimeText: String? = null,
    @LenientInt @Json(name = "is_read") val isRead: Int? = null
) {
    /**
     * Null counts as 0, meaning unread; any non-zero value, not only 1, means read.
     */
    val read: Boolean
        get() = (isRead ?: 0) != 0
}
