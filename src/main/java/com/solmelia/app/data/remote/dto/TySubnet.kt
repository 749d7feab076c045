package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 资源池下可选的子网；subnetOid 作为 subnet_oid 提交。 */
data class TySubnet(
    @Json(name = "subnet_oid") val subnetOid: String? = null,
    @Json(name = "subnet_name") val subnetName: String? = null,
    val name: String? = null,
) {
    /** subnetName takes priority over name; the fallback label appears only when both are null. */
    val displayName: String get() = subnetName ?: name ?: "子网"
}
