/*
 * One navigation entry whose id, icon and url all default to null.
 */
package com.solmelia.app.data.remote.dto

import com.solmelia.app.data.remote.LenientInt

data class SiteNavigationItem(
    @LenientInt val id: Int? = null,
    val icon: String? = null,
    val url: String? = null,
)
