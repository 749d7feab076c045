/*
 * Wraps an optional lookup device, which defaults to null when absent.
 */
package com.solmelia.app.data.remote.dto

data class CloudSelfLookupData(
    val device: CloudSelfLookupDevice? = null
)
