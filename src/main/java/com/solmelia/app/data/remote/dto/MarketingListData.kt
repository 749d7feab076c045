package com.solmelia.app.data.remote.dto

/** 营销文章列表 data 块。 */
data class MarketingListData(
    val list: List<MarketingArticle>? = null,
    val pagination: Pagination? = null,
    val total: Int? = null,
)
