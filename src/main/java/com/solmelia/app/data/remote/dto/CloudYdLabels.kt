/*
 * Holds two string-to-string label maps, zone and image, each defaulting to empty.
 */
package com.solmelia.app.data.remote.dto

data class CloudYdLabels(
    val zoneLabels: Map<String, String> = emptyMap(),
    val imageLabels: Map<String, String> = emptyMap(),
)
