package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 公钥数据 */
data class PublicKeyData(
    @Json(name = "public_key")
    val publicKey: String? = null
)
