package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudRefundPreviewData

/**
 * fetchedAtMillis defaults to construction time; exactly 60,000 ms later isFresh returns false.
 */
data class CloudRefundPreviewCache(
    val data: CloudRefundPreviewData,
    val fetchedAtMillis: Long = System.currentTimeMillis()
) {
    // A cached preview stays fresh for one minute.
    fun isFresh(nowMillis: Long = System.currentTimeMillis()): Boolean =
        nowMillis - fetchedAtMillis < RefundPreviewCacheMillis
}
