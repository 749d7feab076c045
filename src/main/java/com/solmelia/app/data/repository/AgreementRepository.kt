/*
 * Fetches agreement texts: the full set, one type's content, or the withdrawal agreement with its
 * title. Every request runs inside the base class's call block, and none calls requireAuth.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.AgreementsData
import com.solmelia.app.data.remote.unwrap

class AgreementRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    /**
     * This is the same null-type request that getWithdrawalContent uses as its second fallback.
     */
    suspend fun getAll(): AgreementsData = call { api.getAgreements(null).unwrap() }

    suspend fun getContent(type: String): String = call {
        resolveTypedContent(type, api.getAgreements(type).unwrap())
    }

    // Tries the typed withdrawal agreement first, then the full list, then the snapshot,
    // as long as the content is still blank; failures of each step are ignored.
    suspend fun getWithdrawalContent(): Pair<String, String> = call {
        var title = "示例应用提现服务协议"
        var content = ""

        // The first non-null field wins, so a non-null but blank top-level content stops the chain
        // and lets the next fallback run.
        runCatching { api.getAgreements("withdrawal").unwrap() }.onSuccess { data ->
            content = data.content
                ?: data.withdrawal?.content
                ?: data.withdrawalContent
                ?: data.withdrawalAgreement
                ?: ""
            data.title?.let { title = it }
        }

        if (content.isBlank()) {
            runCatching { api.getAgreements(null).unwrap() }.onSuccess { data ->
                content = data.withdrawal?.content
                    ?: data.withdrawalContent
                    ?: data.withdrawalAgreement
                    ?: ""
            }
        }

        if (content.isBlank()) {
            // The snapshot checks the flat fields before the nested one, the reverse of the
            // earlier steps, and may replace the title.
            runCatching { api.getAgreementsSnapshot().unwrap() }.onSuccess { data ->
                content = data.withdrawalContent
                    ?: data.withdrawalAgreement
                    ?: data.withdrawal?.content
                    ?: ""
                data.withdrawalTitle?.let { title = it }
            }
        }

        title to content
    }

    /**
     * Non-blank top-level content wins; otherwise the type's nested content beats its flat field.
     * Example: "privacy" with blank content and no nested privacy returns privacyAgreement, or ""
     * if that is null. Unknown types return content, with null becoming empty.
     */
    private fun resolveTypedContent(type: String, data: AgreementsData): String {
        return when {
            !data.content.isNullOrBlank() -> data.content
            type == "user" -> data.user?.content ?: data.userAgreement
            type == "privacy" -> data.privacy?.content ?: data.privacyAgreement
            type == "recharge" -> data.recharge?.content ?: data.rechargeAgreement
            type == "purchase" -> data.purchase?.content ?: data.purchaseAgreement
            type == "disclaimer" -> data.disclaimer?.content ?: data.disclaimerAgreement
            else -> data.content
        }.orEmpty()
    }
}
