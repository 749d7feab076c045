package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/** 商品详情。 */
data class CloudProductDetail(
    @LenientInt val id: Int? = null,
    @Json(name = "yd_options") val ydOptions: MallYdOptions? = null
)
