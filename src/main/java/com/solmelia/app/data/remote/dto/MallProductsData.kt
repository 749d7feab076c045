package com.solmelia.app.data.remote.dto

/** 商店列表 `data` */
data class MallProductsData(
    val list: List<MallProduct>? = null,
    val pagination: Pagination? = null,
    val total: Int? = null,
)
