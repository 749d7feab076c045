/*
 * Body of a checkout call, written by Moshi under snake_case keys. packageId, addSize and
 * payChannel are optional and default to null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudCheckoutRequest(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "instance_id") val instanceId: Int,
    @Json(name = "package_id") val packageId: Int? = null,
    @Json(name = "add_size") val addSize: Int? = null,
    @Json(name = "pay_method") val payMethod: String,
    @Json(name = "pay_channel") val payChannel: String? = null,
)
