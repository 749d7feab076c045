/*
 * Models a mall image reference whose code and label may arrive under several keys.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class MallImage(
    @Json(name = "image_code") val imageCode: String? = null,
    @Json(name = "image_oid") val imageOid: String? = null,
    val code: String? = null,
    @Json(name = "image_name") val imageName: String? = null,
    val label: String? = null,
    val name: String? = null,
) {
    /**
     * imageOid wins over imageCode, which wins over code.
     */
    val resolvedCode: String? get() = imageOid ?: imageCode ?: code
    val displayName: String
        get() = firstText(imageName, label, name) ?: ydImageName(resolvedCode) ?: "系统"
}
