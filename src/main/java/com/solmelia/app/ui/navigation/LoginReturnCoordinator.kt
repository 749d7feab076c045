package com.solmelia.app.ui.navigation

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 登录前缓存登录成功后应回到的路由或活动 H5 链接。
 */
object LoginReturnCoordinator {
    private var pendingRoute: String? = null
    private var pendingActivityH5Url: String? = null

    /** 登录成功后待恢复的活动 H5 链接。 */
    private val _resumeActivityH5 = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val resumeActivityH5: SharedFlow<String> = _resumeActivityH5.asSharedFlow()

    /**
     * @param returnRoute 登录成功后要回到的路由；null 表示不指定。
     */
    fun requestLogin(returnRoute: String?) {
        println("== TRACE requestLogin $returnRoute " + Throwable().stackTrace.take(4).joinToString())
        // The route and the H5 link are exclusive, and each request clears the other.
        pendingRoute = returnRoute
        pendingActivityH5Url = null
    }

    /** 记录登录成功后要拉起的活动 H5 链接（空白则不记录），并清除待返回路由。 */
    fun requestLoginForActivityH5(targetUrl: String) {
        pendingRoute = null
        pendingActivityH5Url = targetUrl.trim().takeIf { it.isNotBlank() }
    }

    /**
     * This is read-once; later calls return null until the next request.
     */
    fun consumePendingRoute(): String? {
        val r = pendingRoute
        pendingRoute = null
        return r
    }

    fun consumePendingActivityH5Url(): String? {
        val u = pendingActivityH5Url
        pendingActivityH5Url = null
        return u
    }

    fun emitResumeActivityH5(url: String) {
        val trimmed = url.trim()
        if (trimmed.isNotEmpty()) {
            // With no collector the link is dropped. The extra buffer holds one item for a busy
            // collector, and beyond that tryEmit drops it.
            _resumeActivityH5.tryEmit(trimmed)
        }
    }
}
