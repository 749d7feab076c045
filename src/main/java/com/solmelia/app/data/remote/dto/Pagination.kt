package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/** 分页信息；数值字段使用 @LenientInt */
data class Pagination(
    @param:Json(name = "has_more") @property:Json(name = "has_more") val hasMore: Boolean? = null,
    @param:LenientInt @property:LenientInt val total: Int? = null,
    @param:Json(name = "total_count") @param:LenientInt @property:Json(name = "total_count") @property:LenientInt val totalCount: Int? = null,
    @param:LenientInt @property:LenientInt val count: Int? = null,
    @param:LenientInt @property:LenientInt val page: Int? = null,
    @param:Json(name = "current_page") @param:LenientInt @property:Json(name = "current_page") @property:LenientInt val currentPage: Int? = null,
    @param:Json(name = "page_size") @param:LenientInt @property:Json(name = "page_size") @property:LenientInt val pageSize: Int? = null,
    @param:Json(name = "per_page") @param:LenientInt @property:Json(name = "per_page") @property:LenientInt val perPage: Int? = null,
    @param:Json(name = "total_pages") @param:LenientInt @property:Json(name = "total_pages") @property:LenientInt val totalPages: Int? = null,
    @param:Json(name = "total_page") @param:LenientInt @property:Json(name = "total_page") @property:LenientInt val totalPage: Int? = null,
    @param:Json(name = "last_page") @param:LenientInt @property:Json(name = "last_page") @property:LenientInt val lastPage: Int? = null,
    @param:LenientInt @property:LenientInt val pages: Int? = null
)
