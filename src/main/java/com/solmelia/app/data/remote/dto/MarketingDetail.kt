package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/** 营销文章详情。 */
data class MarketingDetail(
    @LenientInt val id: Int? = null,
    val title: String? = null,
    @Json(name = "cover_image") val coverImage: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val content: String? = null,
    @Json(name = "content_summary") val contentSummary: String? = null,
    @Json(name = "view_count") @LenientInt val viewCount: Int? = null,
)
