package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * 当前促销活动的数据，包含活动文案和其中的商品项。
 */
data class PromoCurrentData(
    val tag: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    @Json(name = "card_title") val cardTitle: String? = null,
    @Json(name = "card_subtitle") val cardSubtitle: String? = null,
    @Json(name = "card_title1") val cardTitle1: String? = null,
    @Json(name = "card_subtitle1") val cardSubtitle1: String? = null,
    @Json(name = "start_time_text") val startTimeText: String? = null,
    @Json(name = "end_time_text") val endTimeText: String? = null,
    val items: List<PromoItem>? = null
)
