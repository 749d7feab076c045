/*
 * Login response model that Moshi fills from JSON. Every field is nullable with a null default, so
 * a missing key leaves null, and memberId merges the two identifier keys.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

data class WxAppLoginData(
    val token: String? = null,
    /** 兼容 `id` 或 `user_id` 二选一，由 memberId 取其一 */
    @LenientString val id: String? = null,
    @Json(name = "user_id") @LenientString val userId: String? = null,
    @Json(name = "client_type") val clientType: String? = null,
    val mobile: String? = null,
    @Json(name = "need_bind") val needBind: Boolean? = null,
    val openid: String? = null,
    val unionid: String? = null,
    @Json(name = "wx_app_nickname") val wxAppNickname: String? = null,
    @Json(name = "wx_app_avatar") val wxAppAvatar: String? = null,
) {
    /**
     * id wins over user_id: id null and user_id "42" gives "42".
     */
    val memberId: String? get() = id ?: userId
}
