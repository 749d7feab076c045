/*
 * Holds optional notice text read from the account_cancel_notice key; it is null when the key is
 * absent.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

data class AccountCancelNoticeData(
    @Json(name = "account_cancel_notice") val accountCancelNotice: String? = null,
)
