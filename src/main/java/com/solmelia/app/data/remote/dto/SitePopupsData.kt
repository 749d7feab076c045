/*
 * Holds a popup list plus a total, and both stay null when their keys are absent.
 */
package com.solmelia.app.data.remote.dto

import com.solmelia.app.data.remote.LenientInt

data class SitePopupsData(
    val list: List<SitePopup>? = null,
    @LenientInt val total: Int? = null,
)
