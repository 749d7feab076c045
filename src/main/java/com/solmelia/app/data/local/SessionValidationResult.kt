package com.solmelia.app.data.local

/** 会话复核只有在确认过期时才能删除本地登录态；网络/服务异常一律保守保留。 */
enum class SessionValidationResult { VALID, EXPIRED, UNAVAILABLE }
