package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * 移动云手机账号列表项。`id` / `user_id` / `pool_id` 以 [LenientString] 宽松解码为字符串。
 */
data class YdPhoneAccount(
    @LenientString val id: String? = null,
    val name: String? = null,
    @Json(name = "user_account") val userAccount: String? = null,
    val email: String? = null,
    @Json(name = "user_id") @LenientString val userId: String? = null,
    @Json(name = "pool_id") @LenientString val poolId: String? = null,
    @Json(name = "create_time_text") val createTimeText: String? = null,
    @Json(name = "error_msg") val errorMsg: String? = null,
    @Json(name = "fail_reason") val failReason: String? = null,
) {
    /** 分配 ID，即 [id]。 */
    val allocateId: String?
        get() = id

    /** 展示名：name 优先，回落到登录账号/邮箱/分配 ID，最后为默认文本。 */
    val displayName: String
        get() = name ?: userAccount ?: email ?: allocateId ?: "移动云手机账号"

    /** 失败原因：非空白的 error_msg 优先，其次非空白的 fail_reason；都没有则 null。 */
    val failText: String?
        get() = errorMsg?.takeIf { it.isNotBlank() } ?: failReason?.takeIf { it.isNotBlank() }
}
