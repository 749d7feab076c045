package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

// ── 版本 ──
data class AppVersionData(
    @Json(name = "version_name") val versionName: String? = null,
    @Json(name = "version_code") @LenientInt val versionCode: Int? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
    @Json(name = "update_content") val updateContent: String? = null,
    @Json(name = "is_force") val isForce: Boolean? = null,
    @Json(name = "min_version_code") @LenientInt val minVersionCode: Int? = null,
    @Json(name = "need_update") val needUpdate: Boolean? = null,
    val force: Boolean? = null
)
