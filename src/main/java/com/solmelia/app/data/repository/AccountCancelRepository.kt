/*
 * Wraps the account-cancellation API calls for status, applying, the notice text and user info,
 * each run inside the base class's call block. All but the notice fetch first take a token and
 * user id from requireAuth.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.AccountCancelApplyRequest
import com.solmelia.app.data.remote.dto.AccountCancelStatusData
import com.solmelia.app.data.remote.dto.UserInfoData
import com.solmelia.app.data.remote.unwrap

class AccountCancelRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    suspend fun getStatus(): AccountCancelStatusData = call {
        val (token, userId) = requireAuth()
        api.getAccountCancelStatus(token, userId).unwrap()
    }

    suspend fun apply(): AccountCancelStatusData = call {
        val (token, userId) = requireAuth()
        api.applyAccountCancel(AccountCancelApplyRequest(token, userId)).unwrap()
    }

    suspend fun getNotice(): String = call {
        // A missing notice becomes an empty string and surrounding whitespace is trimmed, so
        // callers always get a non-null String.
        api.getAccountCancelNotice().unwrap().accountCancelNotice.orEmpty().trim()
    }

    suspend fun getUserInfo(): UserInfoData = call {
        val (token, userId) = requireAuth()
        api.getUserInfo(token, userId).unwrap()
    }
}
