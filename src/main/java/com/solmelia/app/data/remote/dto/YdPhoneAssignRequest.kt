/*
 * Body that assigns a phone account to an instance; Moshi writes every id in snake_case.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class YdPhoneAssignRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "instance_id") val instanceId: Int,
    @Json(name = "phone_account_id") val phoneAccountId: Int,
)
