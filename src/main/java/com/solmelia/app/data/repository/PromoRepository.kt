/*
 * Loads promotion and invite data for the signed-in user. Each method runs inside call and first
 * takes the token and user ID from requireAuth, then passes both to ApiService. getCurrentPromo
 * checks the response codes itself, while the invite methods leave that to unwrap.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiException
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.InviteInfoData
import com.solmelia.app.data.remote.dto.InviteRecordsData
import com.solmelia.app.data.remote.dto.PromoCurrentData
import com.solmelia.app.data.remote.unwrap

class PromoRepository(
    private val api: ApiService,
    session: SessionManager,
) : BaseRepository(session) {

    fun isLoggedIn(): Boolean = session.isLoggedIn

    suspend fun getCurrentPromo(): PromoCurrentData? = call {
        val (token, userId) = requireAuth()
        val resp = api.getPromoCurrent(token, userId)
        // A 401 sets both trailing ApiException arguments to 401, unlike the generic failure
        // below, which passes only the code.
        if (resp.code == 401) {
            throw ApiException(resp.msg ?: "请先登录", 401, 401)
        }
        if (resp.code != 0) {
            throw ApiException(resp.msg ?: "请求失败", resp.code)
        }
        // Any code of 0 returns data as it comes, so a missing promo yields null rather than an
        // error.
        resp.data
    }

    suspend fun getInviteInfo(): InviteInfoData = call {
        val (token, userId) = requireAuth()
        api.getInviteInfo(token, userId).unwrap()
    }

    suspend fun getInviteRecords(page: Int, pageSize: Int): InviteRecordsData = call {
        val (token, userId) = requireAuth()
        api.getInviteRecords(token, userId, page, pageSize).unwrap()
    }
}
