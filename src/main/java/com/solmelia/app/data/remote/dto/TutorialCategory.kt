/*
 * One tutorial category with id, title and sort_order mapped to sortOrder; any absent key leaves
 * its field null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class TutorialCategory(
    @LenientInt val id: Int? = null,
    val title: String? = null,
    @Json(name = "sort_order") @LenientInt val sortOrder: Int? = null,
)
