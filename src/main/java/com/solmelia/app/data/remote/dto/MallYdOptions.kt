/*
 * Moshi-mapped options payload with a zone list, disk rules and a default data disk size in GB,
 * each null when its key is absent.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt

data class MallYdOptions(
    @Json(name = "zone_codes") val zoneCodes: List<MallZone>? = null,
    @Json(name = "disk_rules") val diskRules: MallDiskRules? = null,
    @Json(name = "default_data_disk_gb") @LenientInt val defaultDataDiskGb: Int? = null,
)
