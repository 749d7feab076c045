/*
 * Moshi-mapped resource pool choice with a LenientInt id.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class TyManualPool(
    @LenientInt val id: Int? = null,
    @Json(name = "pool_name") val poolName: String? = null,
    val name: String? = null,
) {
    /**
     * Prefers pool_name, then name, then a fixed label.
     */
    val displayName: String get() = poolName ?: name ?: "资源池"
}
