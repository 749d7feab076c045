/*
 * Turns an ApiEnvelope into its data or throws ApiException: code 401 becomes an auth error
 * (authCode 401), and any other nonzero code becomes a plain failure.
 */
package com.solmelia.app.data.remote

/** 校验业务码并返回 data（data 为空时返回 Unit） */
fun <T> ApiEnvelope<T>.unwrap(): T {
    if (code == 401) throw ApiException(msg ?: "请先登录", code, 401)
    if (code != 0) throw ApiException(msg ?: "请求失败", code)
    @Suppress("UNCHECKED_CAST")
    return data ?: run { Unit as T }
}

/** 仅校验业务码，忽略 data */
fun ApiEnvelope<*>.ensureSuccess() {
    if (code == 401) throw ApiException(msg ?: "请先登录", code, 401)
    if (code != 0) throw ApiException(msg ?: "请求失败", code)
}
