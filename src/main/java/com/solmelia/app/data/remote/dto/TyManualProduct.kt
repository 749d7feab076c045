/*
 * Moshi-mapped product record; its plan, pool and OS lists hold the choices a purchase request
 * refers to by id.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

/**
 * All fields default to null, so missing JSON keys still decode; id is read through LenientInt.
 */
data class TyManualProduct(
    @LenientInt val id: Int? = null,
    val name: String? = null,
    val cpu: String? = null,
    val memory: String? = null,
    val disk: String? = null,
    val bandwidth: String? = null,
    @Json(name = "product_notice") val productNotice: String? = null,
    val plans: List<TyManualPlan>? = null,
    @Json(name = "manual_resource_pools") val manualResourcePools: List<TyManualPool>? = null,
    @Json(name = "operating_systems") val operatingSystems: List<TyManualOs>? = null,
)
