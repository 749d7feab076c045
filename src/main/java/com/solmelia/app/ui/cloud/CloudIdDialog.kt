package com.solmelia.app.ui.cloud

/**
 * Pairs a title with a value, both plain strings, as immutable dialog state.
 */
data class CloudIdDialog(
    val title: String,
    val value: String
)
