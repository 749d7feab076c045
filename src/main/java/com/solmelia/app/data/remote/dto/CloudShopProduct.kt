/*
 * Moshi shape of one shop listing, covering its price, listing time and image URL.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

/**
 * Listing time arrives under two keys, listed_at_text and listed_at, and both are kept as unparsed
 * strings.
 */
data class CloudShopProduct(
    @LenientInt val id: Int? = null,
    val name: String? = null,
    @Json(name = "price_beans") @LenientString val priceBeans: String? = null,
    @Json(name = "listed_at_text") val listedAtText: String? = null,
    @Json(name = "listed_at") val listedAt: String? = null,
    @Json(name = "image_url") val imageUrl: String? = null
)
