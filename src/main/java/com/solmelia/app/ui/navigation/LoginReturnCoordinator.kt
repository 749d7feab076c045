package com.solmelia.app.ui.navigation

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 登录前缓存登录成功后应回到的路由或活动 H5 链接。
 */
object LoginReturnCoordinator {
    private var pendingRoute: String? = null
    private var pendingActivityH5Url: String? = null

    /**
     * 登录成功后待恢复的活动 H5 链接。Held until collected: the home screen's collector only comes
     * back once login has closed.
     */
    private val _resumeActivityH5 = Channel<String>(Channel.CONFLATED)
    val resumeActivityH5: Flow<String> = _resumeActivityH5.receiveAsFlow()

    /**
     * @param returnRoute 登录成功后要回到的路由；null 表示不指定。
     */
    fun requestLogin(returnRoute: String?) {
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
            // Only the latest link is kept until the collector takes it.
            _resumeActivityH5.trySend(trimmed)
        }
    }
}
