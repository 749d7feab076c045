/*
 * Wraps the API calls for the signed-in user's profile, stats, notices, real-name check and CTCC
 * profile, each run inside BaseRepository's call block. Authenticated methods first take the token
 * and user id from requireAuth and pass them to ApiService. Reads unwrap the response to its data,
 * while writes only check that the call succeeded.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.CtccProfileSaveRequest
import com.solmelia.app.data.remote.dto.ProductsStatsData
import com.solmelia.app.data.remote.dto.RealnameVerifyRequest
import com.solmelia.app.data.remote.dto.RechargeConfigData
import com.solmelia.app.data.remote.dto.UserInfoData
import com.solmelia.app.data.remote.ensureSuccess
import com.solmelia.app.data.remote.unwrap

class UserRepository(
    private val api: ApiService,
    session: SessionManager,
) : BaseRepository(session) {

    /** Loads the user info and stores the mobile number in the session when one is returned. */
    suspend fun getUserInfo(): UserInfoData = call {
        val (token, userId) = requireAuth()
        // When the response has no mobile, updateMobile is not called, so the session keeps its
        // earlier value.
        api.getUserInfo(token, userId).unwrap().also { info ->
            info.mobile?.let { session.updateMobile(it) }
        }
    }

    suspend fun getProductsStats(): ProductsStatsData = call {
        val (token, userId) = requireAuth()
        api.getProductsStats(token, userId).unwrap()
    }

    suspend fun getNoticeUnreadCount(): Int = call {
        val (token, userId) = requireAuth()
        // The unread count is the value field of the unwrapped response.
        api.getNoticeUnreadCount(token, userId).unwrap().value
    }

    /** Needs no authentication. */
    suspend fun getRechargeConfig(): RechargeConfigData = call {
        api.getRechargeConfig().unwrap()
    }

    suspend fun realnameVerify(realName: String, idCard: String) {
        call {
            val (token, userId) = requireAuth()
            // Credentials go both as separate arguments and inside the request body. The ID card
            // is trimmed and uppercased so stray spaces or letter case in user input are not sent.
            api.realnameVerify(
                token, userId,
                RealnameVerifyRequest(
                    token = token,
                    userId = userId.toInt(),
                    realName = realName.trim(),
                    idCard = idCard.trim().uppercase(),
                ),
            ).ensureSuccess()
        }
    }

    suspend fun saveCtccProfile(ctccAccount: String, ctccEmail: String) {
        call {
            val (token, userId) = requireAuth()
            // Unlike realnameVerify, credentials are passed only inside the request body.
            api.saveCtccProfile(
                CtccProfileSaveRequest(
                    token = token,
                    userId = userId.toInt(),
                    ctccAccount = ctccAccount.trim(),
                    ctccEmail = ctccEmail.trim(),
                ),
            ).ensureSuccess()
        }
    }
}
