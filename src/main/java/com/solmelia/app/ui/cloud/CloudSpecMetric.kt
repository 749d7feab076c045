package com.solmelia.app.ui.cloud

/**
 * One spec chip of a cloud card: key picks the icon, label names it, value is the display text.
 */
data class CloudSpecMetric(
    val key: String,
    val label: String,
    val value: String,
)
