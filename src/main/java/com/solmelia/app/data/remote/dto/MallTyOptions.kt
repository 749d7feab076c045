package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * 「Ty」按地域下单时的可选地域列表（`region_ids`）。
 */
data class MallTyOptions(
    @Json(name = "region_ids") val regionIds: List<MallTyRegion>? = null,
)
