/*
 * Persists a per-user invite-banner visibility flag in one private SharedPreferences file, with
 * keys built by key(), and reads it back as true, false or unset.
 */
package com.solmelia.app.data.local

import android.content.Context

/**
 * 邀请横幅显隐开关。
 *
 * 显隐偏好**按用户隔离**：开关状态存在 [prefs] 里，键名带 userId。
 * 每个账号各有独立的显隐偏好，互不影响。
 *
 * [getVisible] 未曾写入时返回 null，由调用侧决定默认显示与否。
 */
class InviteBannerStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 读某用户「横幅是否可见」。
     *
     * 未曾写入时返回 null；未登录（userId 为空）同样返回 null。
     */
    fun getVisible(userId: String?): Boolean? {
        if (userId.isNullOrBlank()) return null
        val key = key(userId)
        // contains() is checked first because getBoolean() alone cannot tell an unset key from a
        // stored false, so the false default never reaches callers.
        return if (prefs.contains(key)) prefs.getBoolean(key, false) else null
    }

    /** 记录某用户「横幅是否可见」。未登录（userId 为空）不持久化。 */
    fun setVisible(userId: String?, visible: Boolean) {
        if (userId.isNullOrBlank()) return
        prefs.edit().putBoolean(key(userId), visible).apply()
    }

    private fun key(userId: String) = "visible_$userId"

    companion object {
        private const val PREFS_NAME = "invite_banner"
    }
}
