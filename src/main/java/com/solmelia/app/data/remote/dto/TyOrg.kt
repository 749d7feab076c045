package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 资源池下的部门；orgOid 作为 org_oid 提交。 */
data class TyOrg(
    @Json(name = "org_oid") val orgOid: String? = null,
    @Json(name = "org_name") val orgName: String? = null,
    val name: String? = null,
) {
    /** orgName takes priority over name; the fallback label appears only when both are null. */
    val displayName: String get() = orgName ?: name ?: "部门"
}
