package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 用户侧预置状态（不含密钥）。 */
data class TyMemberUserStatus(
    @Json(name = "ctcc_profile_ready") val ctccProfileReady: Boolean? = null,
    @Json(name = "can_open_desktop") val canOpenDesktop: Boolean? = null,
    @Json(name = "need_call_create_user") val needCallCreateUser: Boolean? = null,
    @Json(name = "pub_user_oid_ready") val pubUserOidReady: Boolean? = null,
    @Json(name = "org_mismatch") val orgMismatch: Boolean? = null,
    @Json(name = "org_match") val orgMatch: Boolean? = null,
)
