package com.solmelia.app.data.remote

/** 统一响应结构 {code, msg, data} */
data class ApiEnvelope<T>(
    val code: Int = -1,
    val msg: String? = null,
    val data: T? = null
)
