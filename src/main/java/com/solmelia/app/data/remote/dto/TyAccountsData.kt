/*
 * Wraps an optional list of TyAccount entries, which is null by default.
 */
package com.solmelia.app.data.remote.dto

data class TyAccountsData(
    val list: List<TyAccount>? = null,
)
