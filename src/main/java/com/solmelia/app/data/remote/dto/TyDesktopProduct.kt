/*
 * Desktop product with nested plans; its id is read leniently from the ty_desktop_product_id key.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class TyDesktopProduct(
    val name: String? = null,
    @Json(name = "ty_desktop_product_id") @LenientInt val tyDesktopProductId: Int? = null,
    val plans: List<TyDesktopPlan>? = null,
)
