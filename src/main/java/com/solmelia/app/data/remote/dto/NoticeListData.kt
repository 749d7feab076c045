package com.solmelia.app.data.remote.dto

/** 公告列表 data */
data class NoticeListData(
    val list: List<NoticeItem>? = null,
    val pagination: Pagination? = null
)
