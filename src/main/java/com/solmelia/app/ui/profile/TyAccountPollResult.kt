/*
 * Private result of a Ty account poll, holding only whether it was found.
 */
package com.solmelia.app.ui.profile

private data class TyAccountPollResult(val found: Boolean)
