/*
 * Request body that saves a CTCC account and email for a user, sent with a token.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/**
 * All four fields are required and have no defaults.
 */
data class CtccProfileSaveRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "ctcc_account") val ctccAccount: String,
    @Json(name = "ctcc_email") val ctccEmail: String,
)
