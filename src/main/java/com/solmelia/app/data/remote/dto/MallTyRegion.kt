/*
 * Models one selectable region, giving a trimmed code that is null when blank and a display name
 * that falls back from region name to name to label to a fixed default.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class MallTyRegion(
    val code: String? = null,
    @Json(name = "region_name") val regionName: String? = null,
    val name: String? = null,
    val label: String? = null,
    /** 可选：该地域下可用镜像 */
    val images: List<MallImage>? = null,
) {
    val resolvedCode: String?
        get() = code?.trim()?.takeIf { it.isNotBlank() }

    /** 展示用：优先名称类字段，其次去掉末尾括号后缀的 label */
    val displayName: String
        get() {
            regionName?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            name?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            val raw = label?.trim().orEmpty()
            if (raw.isBlank()) return "资源池"
            // Removes one trailing bracketed suffix, with ASCII or full-width brackets; "East (2
            // zones)" becomes "East", and a label made only of such a suffix falls back to the
            // default.
            return raw.replace(Regex("""\s*[（(][^）)]+[）)]\s*$"""), "").trim().ifBlank { "资源池" }
        }
}
