/*
 * Holds rename results; machine_name maps from snake_case JSON, and both fields default to null.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class CloudRenameData(
    @Json(name = "machine_name") val machineName: String? = null,
    val nickname: String? = null,
)
