/*
 * Describes one cloud desktop tile on the screen wall, with optional status fields and a display
 * name derived from its desktop name, label or ids.
 */
package com.solmelia.app.ui.screenwall

data class ScreenWallItem(
    val instanceId: Int,
    val label: String,
    val tyCloudId: String = "",
    val cloudId: String = "",
    val desktopName: String = "",
    val deviceId: String? = null,
    val apiChannel: String = "ty_cloud_self",
    val online: Boolean? = null,
    val cloudStatus: String? = null,
    val manageStatus: String? = null,
) {
    /**
     * Computed on each read through normalizeSelfApiChannel; nothing is cached.
     */
    val normalizedApiChannel: String
        get() = normalizeSelfApiChannel(apiChannel)

    /** 展示名：去掉自建通道前缀，名称含多段时省略第一段。 */
    val displayName: String
        get() {
            val base = desktopName.ifBlank { label }
            val cleaned = base
                .replace(Regex("^(移动云电脑-自建|天翼云电脑-自建)[：:\\s]*"), "")
                .trim()
            val parts = cleaned.split(Regex("[·•]")).map { it.trim() }.filter { it.isNotEmpty() }
            // For example "A · B · C" becomes "B · C"; a single segment falls through to the
            // cleaned text.
            if (parts.size > 1) return parts.drop(1).joinToString(" · ")
            if (cleaned.isNotBlank()) return cleaned
            if (cloudId.isNotBlank()) return cloudId
            if (tyCloudId.isNotBlank()) return tyCloudId
            return "云电脑"
        }
}
