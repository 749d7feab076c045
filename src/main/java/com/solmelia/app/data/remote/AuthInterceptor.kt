/*
 * Adds the session's credentials to every outgoing OkHttp request. A non-blank token becomes a
 * Bearer Authorization header. For non-public GET and DELETE calls, when both the token and the
 * user id exist, they are also appended as query parameters unless already present. Values are
 * read from the session on each request.
 */
package com.solmelia.app.data.remote

import com.solmelia.app.core.ApiConfig
import com.solmelia.app.data.local.SessionManager
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val session: SessionManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = session.getToken()
        val userId = session.getUserId()
        val builder = request.newBuilder()

        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }

        val method = request.method.uppercase()
        // Strips a leading "/" and then "api/", so "/api/user/info" is matched against the
        // prefixes as "user/info".
        val path = request.url.encodedPath.removePrefix("/").removePrefix("api/")
        val isPublic = ApiConfig.PUBLIC_API_PREFIXES.any { path == it || path.startsWith(it) }

        if (!token.isNullOrBlank() && !userId.isNullOrBlank() && !isPublic &&
            (method == "GET" || method == "DELETE")
        ) {
            val url = request.url
            val hasTokenParam = url.queryParameter("token") != null
            // Either spelling counts, so an existing userId parameter stops user_id from being
            // added.
            val hasUserIdParam = url.queryParameter("user_id") != null ||
                url.queryParameter("userId") != null
            if (!hasTokenParam || !hasUserIdParam) {
                val urlBuilder = url.newBuilder()
                if (!hasTokenParam) urlBuilder.addQueryParameter("token", token)
                if (!hasUserIdParam) urlBuilder.addQueryParameter("user_id", userId)
                builder.url(urlBuilder.build())
            }
        }

        return chain.proceed(builder.build())
    }
}
