/*
 * Wraps one page of balance logs with the current balance and paging data, each of which may be
 * absent.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class BalanceLogsData(
    @Json(name = "current_balance") @LenientString val currentBalance: String? = null,
    val list: List<BalanceLog>? = null,
    val pagination: Pagination? = null
)
