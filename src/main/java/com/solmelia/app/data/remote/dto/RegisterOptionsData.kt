/*
 * Moshi maps three snake_case registration flags onto nullable Booleans, which stay null when a
 * key is absent.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class RegisterOptionsData(
    @Json(name = "register_enabled") val registerEnabled: Boolean? = null,
    @Json(name = "wx_enabled") val wxEnabled: Boolean? = null,
    @Json(name = "wx_app_login_enabled") val wxAppLoginEnabled: Boolean? = null,
)
