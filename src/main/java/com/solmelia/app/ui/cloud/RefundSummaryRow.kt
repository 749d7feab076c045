package com.solmelia.app.ui.cloud

/** 退款页摘要行。 */
private data class RefundSummaryRow(
    val label: String,
    val value: String,
    val highlight: Boolean = false,
)
