package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 资源池下可选的镜像；imageOid 作为 image_oid 提交。 */
data class TyZoneImage(
    @Json(name = "image_oid") val imageOid: String? = null,
    @Json(name = "image_name") val imageName: String? = null,
    val name: String? = null,
) {
    /** imageName takes priority over name; the fallback label appears only when both are null. */
    val displayName: String get() = imageName ?: name ?: "镜像"
}
