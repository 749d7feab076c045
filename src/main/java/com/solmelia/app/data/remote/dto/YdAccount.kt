package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * 移动云账号项。`id` / `yd_user_id` 以 [LenientString] 宽松解码为字符串。
 */
data class YdAccount(
    @LenientString val id: String? = null,
    @Json(name = "yd_user_id") @LenientString val ydUserId: String? = null,
    @Json(name = "user_name") val userName: String? = null,
    @Json(name = "login_name") val loginName: String? = null,
    val account: String? = null,
    val password: String? = null,
    val mobile: String? = null,
    val mail: String? = null,
    val description: String? = null,
    @Json(name = "create_time_text") val createTimeText: String? = null,
    @Json(name = "error_msg") val errorMsg: String? = null,
) {
    /**
     * 移动云分配 ID。优先使用 `yd_user_id`；缺少时回落到 [id]。
     */
    val allocateId: String?
        get() = ydUserId ?: id

    /** 展示名：user_name 优先，回落到登录名/账号/手机号/分配 ID，最后为默认文本。 */
    val displayName: String
        get() = userName ?: loginName ?: account ?: mobile ?: allocateId ?: "移动云账号"

    /** 副文本：依次取登录名 / 账号 / 手机号 / 邮箱。 */
    val displaySub: String?
        get() = loginName ?: account ?: mobile ?: mail
}
