/*
 * Full tutorial decoded by Moshi. It holds the list fields plus the category title, body content
 * and view count, with snake_case keys renamed through @Json. Every field is nullable.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class TutorialDetail(
    @LenientInt val id: Int? = null,
    val title: String? = null,
    @Json(name = "category_title") val categoryTitle: String? = null,
    @Json(name = "cover_image") val coverImage: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val content: String? = null,
    @Json(name = "content_summary") val contentSummary: String? = null,
    @Json(name = "view_count") @LenientInt val viewCount: Int? = null,
)
