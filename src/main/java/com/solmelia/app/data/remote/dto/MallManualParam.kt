/*
 * Holds a manually entered parameter; displayName prefers name, then label, then a fixed fallback.
 */
package com.solmelia.app.data.remote.dto

import com.solmelia.app.data.remote.LenientString

data class MallManualParam(
    val name: String? = null,
    val label: String? = null,
    @LenientString val value: String? = null,
) {
    val displayName: String get() = name ?: label ?: "参数"
}
