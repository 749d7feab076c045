/*
 * Maps the invite-feature payload through Moshi, with snake_case keys renamed by @Json and every
 * field nullable with a null default. Two computed properties read the raw fields: one picks the
 * invite code to show, and the other decides whether the feature appears in the app.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

data class InviteInfoData(
    val enabled: Boolean? = null,
    val title: String? = null,
    val rules: String? = null,
    @Json(name = "reward_beans") @LenientString val rewardBeans: String? = null,
    @Json(name = "discount_text") val discountText: String? = null,
    @Json(name = "invite_code") val inviteCode: String? = null,
    @Json(name = "my_code") val myCode: String? = null,
    @Json(name = "preview_image") val previewImage: String? = null,
    @Json(name = "cloud_beans") @LenientString val cloudBeans: String? = null,
    @Json(name = "invite_count") @LenientInt val inviteCount: Int? = null,
    @Json(name = "reward_beans_total") @LenientString val rewardBeansTotal: String? = null,
    @Json(name = "share_url") val shareUrl: String? = null,
    @Json(name = "inviter_id") @LenientInt val inviterId: Int? = null,
    /** 未返回时当作全端可显示 */
    val channels: List<String>? = null,
) {
    /** 有效邀请码：优先用 `my_code`，为空时再用 `invite_code`。 */
    val resolvedCode: String?
        get() = myCode?.takeIf { it.isNotBlank() } ?: inviteCode?.takeIf { it.isNotBlank() }

    /** 仅当 `enabled` 为 true 且 `channels` 未返回或包含 `app` 时可显示 */
    val isAvailableForApp: Boolean
        get() {
            // A missing `enabled` counts as disabled, not enabled.
            if (enabled != true) return false
            // A null channel list means every channel, but an empty list falls through and yields
            // false.
            val ch = channels ?: return true
            // The match is exact and case-sensitive, so "App" does not count.
            return ch.any { it == "app" }
        }
}
