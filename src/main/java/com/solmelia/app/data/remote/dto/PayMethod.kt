package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/** 支付方式 */
data class PayMethod(
    @param:LenientString @property:LenientString val code: String? = null,
    @param:Json(name = "key") @param:LenientString @property:Json(name = "key") @property:LenientString val key: String? = null,
    val name: String? = null, val label: String? = null,
    val enabled: Boolean? = null
) { val resolvedCode: String? get() = code ?: key }
