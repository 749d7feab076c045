/*
 * Pairs a required message with optional refund-apply data that defaults to null.
 */
package com.solmelia.app.data.remote.dto

data class CloudRefundApplyResult(
    val message: String,
    val data: CloudRefundApplyData? = null,
)
