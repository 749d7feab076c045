/*
 * Result of one payment; cancelled separates user cancellation from other failures.
 */
package com.solmelia.app.pay

data class AppPayResult(
    val success: Boolean,
    val cancelled: Boolean = false,
    val message: String? = null
)
