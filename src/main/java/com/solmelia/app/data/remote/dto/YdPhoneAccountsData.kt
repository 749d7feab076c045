/*
 * Wraps a phone account list; a missing list decodes as null.
 */
package com.solmelia.app.data.remote.dto

data class YdPhoneAccountsData(
    val list: List<YdPhoneAccount>? = null,
)
