/*
 * Holds splash data whose id, image, url and duration each default to null.
 */
package com.solmelia.app.data.remote.dto

import com.solmelia.app.data.remote.LenientInt

data class SiteSplashData(
    @LenientInt val id: Int? = null,
    val image: String? = null,
    val url: String? = null,
    @LenientInt val duration: Int? = null,
)
