/*
 * Plan entry whose id and price are read through lenient adapters; every field may be null.
 */
package com.solmelia.app.data.remote.dto

import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

data class TyDesktopPlan(
    @LenientInt val id: Int? = null,
    val title: String? = null,
    @LenientString val price: String? = null,
) {
    /**
     * Falls back to a fixed label when title is null.
     */
    val displayTitle: String get() = title ?: "套餐"
}
