/*
 * Moshi-mapped category with id, title and sort_order; both numeric fields carry @LenientInt.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class MarketingCategory(
    @LenientInt val id: Int? = null,
    val title: String? = null,
    @Json(name = "sort_order") @LenientInt val sortOrder: Int? = null,
)
