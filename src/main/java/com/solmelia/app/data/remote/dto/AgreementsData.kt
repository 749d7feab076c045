package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

// ── 协议 ──
data class AgreementsData(
    val title: String? = null,
    val content: String? = null,
    val user: AgreementSection? = null,
    val privacy: AgreementSection? = null,
    val disclaimer: AgreementSection? = null,
    val recharge: AgreementSection? = null,
    val purchase: AgreementSection? = null,
    val withdrawal: AgreementSection? = null,
    @Json(name = "user_agreement") val userAgreement: String? = null,
    @Json(name = "privacy_agreement") val privacyAgreement: String? = null,
    @Json(name = "disclaimer_agreement") val disclaimerAgreement: String? = null,
    @Json(name = "recharge_agreement") val rechargeAgreement: String? = null,
    @Json(name = "purchase_agreement") val purchaseAgreement: String? = null,
    @Json(name = "withdrawal_agreement") val withdrawalAgreement: String? = null,
    @Json(name = "withdrawal_title") val withdrawalTitle: String? = null,
    @Json(name = "withdrawal_content") val withdrawalContent: String? = null
)
