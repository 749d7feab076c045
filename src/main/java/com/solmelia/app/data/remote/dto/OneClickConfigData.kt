package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 一键登录取号配置（scheme_code / scheme_secret / platform） */
data class OneClickConfigData(
    @param:Json(name = "scheme_code") @property:Json(name = "scheme_code") val schemeCode: String? = null,
    @param:Json(name = "scheme_secret") @property:Json(name = "scheme_secret") val schemeSecret: String? = null,
    val platform: String? = null
)
