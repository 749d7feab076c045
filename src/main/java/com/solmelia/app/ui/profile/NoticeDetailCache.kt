/*
 * Holds one notice in memory; each put replaces it, and get is null before any put.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.NoticeItem

/** 内存缓存当前公告 */
object NoticeDetailCache {
    @Volatile
    private var current: NoticeItem? = null

    fun put(item: NoticeItem) {
        current = item
    }

    fun get(): NoticeItem? = current
}
