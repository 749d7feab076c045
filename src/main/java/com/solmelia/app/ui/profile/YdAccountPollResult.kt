/*
 * Result of a Yd account poll: whether the account was found, plus an optional failure reason.
 */
package com.solmelia.app.ui.profile

internal data class YdAccountPollResult(
    val found: Boolean,
    val failReason: String? = null,
)
