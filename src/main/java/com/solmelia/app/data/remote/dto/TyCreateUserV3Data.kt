/*
 * Moshi-mapped user-creation result; each flag is nullable and stays null when the JSON omits it.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class TyCreateUserV3Data(
    @Json(name = "pub_user_oid_ready") val pubUserOidReady: Boolean? = null,
    val duplicate: Boolean? = null,
    @Json(name = "already_exists") val alreadyExists: Boolean? = null,
)
