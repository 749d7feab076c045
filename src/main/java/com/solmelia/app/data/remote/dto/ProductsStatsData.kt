package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/** 产品统计数据 data */
data class ProductsStatsData(
    @param:LenientInt @property:LenientInt val active: Int? = null,
    @param:LenientInt @property:LenientInt val expiring: Int? = null,
    @param:Json(name = "active_total") @param:LenientInt @property:Json(name = "active_total") @property:LenientInt val activeTotal: Int? = null
)
