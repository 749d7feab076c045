/*
 * Body for creating a phone account; Moshi writes the two ids as snake_case keys.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class YdPhoneAccountCreateRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "product_id") val productId: Int,
    val email: String,
)
