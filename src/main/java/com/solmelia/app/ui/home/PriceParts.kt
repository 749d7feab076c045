package com.solmelia.app.ui.home

/**
 * Keeps a price as separate integer and decimal text, plus the from flag.
 */
private data class PriceParts(
    val integer: String,
    val decimal: String,
    val from: Boolean,
)
