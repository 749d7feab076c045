/*
 * Moshi maps the snake_case JSON keys to properties; every field is nullable and defaults to null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class WxAppConfigData(
    @Json(name = "login_enabled") val loginEnabled: Boolean? = null,
    val appid: String? = null,
    @Json(name = "ios_universal_link") val iosUniversalLink: String? = null,
)
