/*
 * Defines the custom agreement links and protocol action handed to the one-click login UI, and
 * maps a link back to its agreement type.
 */
package com.solmelia.app.auth

object OneClickAgreementUrls {
    const val USER = "solmelia://agreement/user"
    const val PRIVACY = "solmelia://agreement/privacy"
    const val PROTOCOL_ACTION = "com.solmelia.app.action.VIEW_AGREEMENT_PROTOCOL"

    fun agreementTypeFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return when {
            url.contains("/user") -> "user"
            url.contains("/privacy") -> "privacy"
            else -> null
        }
    }
}
