/*
 * Gives repositories two helpers: requireAuth fetches session credentials, and call runs a suspend
 * request, passing any auth failure through session.confirmExpired before it reaches the caller.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiException
import retrofit2.HttpException

abstract class BaseRepository(
    protected val session: SessionManager,
) {
    protected fun requireAuth(): Pair<String, String> {
        val token = session.getToken()
        val userId = session.getUserId()
        // Blank values count as missing, so this throws before any request is sent.
        if (token.isNullOrBlank() || userId.isNullOrBlank()) {
            throw ApiException("请先登录", 0, 401)
        }
        return token to userId
    }

    protected suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (e: ApiException) {
        if (!e.isAuthError) throw e
        // If the session does not confirm expiry, the error is replaced by an ApiException built
        // from the message alone.
        if (!session.confirmExpired(e.message)) {
            throw ApiException(e.message ?: "请求失败")
        }
        throw e
    } catch (e: HttpException) {
        // Only HTTP 401 is converted and checked against the session; other HTTP errors propagate
        // unchanged.
        if (e.code() == 401) {
            val apiExpired = ApiException("登录已过期，请重新登录", 401, 401)
            if (!session.confirmExpired(apiExpired.message)) {
                throw ApiException("登录状态校验失败，请稍后重试")
            }
            throw apiExpired
        }
        throw e
    }
}
