/*
 * Describes one machine entry inside the free-trial payload, with every field nullable and
 * defaulting to null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

/**
 * The numeric and id fields carry LenientInt or LenientString qualifiers alongside their JSON
 * names.
 */
data class FreeTrialMachine(
    @LenientInt val id: Int? = null,
    val title: String? = null,
    @Json(name = "machine_id") @LenientString val machineId: String? = null,
    @Json(name = "instance_id") @LenientInt val instanceId: Int? = null
)
