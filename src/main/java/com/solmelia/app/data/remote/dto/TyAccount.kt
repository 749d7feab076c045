/*
 * Account record decoded by Moshi. id and region_id carry LenientString, and the other snake_case
 * keys are renamed through @Json.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/**
 * Every field defaults to null, so a response without pub_user_oid yields an account whose isReady
 * is false.
 */
data class TyAccount(
    @LenientString val id: String? = null,
    @Json(name = "user_account") val userAccount: String? = null,
    val email: String? = null,
    @Json(name = "create_time_text") val createTimeText: String? = null,
    @Json(name = "pub_user_oid") val pubUserOid: String? = null,
    @Json(name = "region_id") @LenientString val regionId: String? = null,
) {
    /** pub_user_oid 非空白时视为就绪。 */
    val isReady: Boolean get() = !pubUserOid.isNullOrBlank()
}
