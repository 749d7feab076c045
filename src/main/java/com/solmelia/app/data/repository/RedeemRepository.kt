/*
 * Redeems a card code for the signed-in user in two calls: validateCode checks the code, then
 * exchange submits it with any extra fields. Both trim the code and take the token and user ID
 * from requireAuth inside call before going to ApiService.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.MallCustomFieldValue
import com.solmelia.app.data.remote.dto.RedeemExchangeData
import com.solmelia.app.data.remote.dto.RedeemExchangeRequest
import com.solmelia.app.data.remote.dto.RedeemValidateData
import com.solmelia.app.data.remote.unwrap

/**
 * 卡密兑换（需已登录）：
 * 1. 校验码
 * 2. 确认兑换
 */
class RedeemRepository(
    private val api: ApiService,
    session: SessionManager,
) : BaseRepository(session) {

    suspend fun validateCode(code: String): RedeemValidateData = call {
        val (token, userId) = requireAuth()
        // The token and user ID are passed as separate arguments here, while exchange packs them
        // into a request body.
        api.validateRedeemCode(token, userId, code.trim()).unwrap()
    }

    suspend fun exchange(
        code: String,
        customFields: List<MallCustomFieldValue>? = null,
        zoneCode: String? = null,
        imageCode: String? = null,
        regionId: String? = null,
        imageOid: String? = null,
    ): RedeemExchangeData = call {
        val (token, userId) = requireAuth()
        // userId is converted to Int for the body, and optional fields left null are passed
        // through unchanged.
        val request = RedeemExchangeRequest(
            token = token,
            userId = userId.toInt(),
            code = code.trim(),
            customFields = customFields,
            zoneCode = zoneCode,
            imageCode = imageCode,
            regionId = regionId,
            imageOid = imageOid,
        )
        api.exchangeRedeemCode(request).unwrap()
    }
}
