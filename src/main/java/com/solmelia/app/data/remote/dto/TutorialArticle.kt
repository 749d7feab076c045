/*
 * Moshi-mapped summary of one tutorial article shown in a list; snake_case JSON keys are renamed
 * through @Json, and every field defaults to null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class TutorialArticle(
    @LenientInt val id: Int? = null,
    val title: String? = null,
    @Json(name = "cover_image") val coverImage: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "content_summary") val contentSummary: String? = null,
)
