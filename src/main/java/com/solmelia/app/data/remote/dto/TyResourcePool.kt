package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/** 天翼云资源池；ty_zone_id 与后续镜像、子网、部门查询所用的 key 相同。 */
data class TyResourcePool(
    @Json(name = "ty_zone_id") @LenientString val tyZoneId: String? = null,
    @Json(name = "zone_name") val zoneName: String? = null,
    val province: String? = null,
) {
    /** A blank zone id counts as missing. */
    val resolvedZoneId: String? get() = tyZoneId?.trim()?.takeIf { it.isNotBlank() }
}
