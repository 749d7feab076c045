/*
 * Moshi-mapped operating system choice whose id is read through LenientInt.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/** ty：操作系统 */
data class TyManualOs(
    @LenientInt val id: Int? = null,
    @Json(name = "os_name") val osName: String? = null,
    val name: String? = null,
) {
    /**
     * Prefers os_name, then name, then a fixed label.
     */
    val displayName: String get() = osName ?: name ?: "系统"
}
