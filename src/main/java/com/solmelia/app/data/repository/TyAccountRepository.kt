/*
 * Lists, creates and syncs the signed-in user's Ty accounts. Each method runs inside call, takes
 * the token and user ID from requireAuth, and sends them to ApiService. Create and sync both check
 * the response with ensureSuccess and return a default TyAccountCreateData when the server sends
 * no data.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.ensureSuccess
import com.solmelia.app.data.remote.dto.TyAccount
import com.solmelia.app.data.remote.dto.TyAccountCreateData
import com.solmelia.app.data.remote.dto.TyAccountCreateRequest
import com.solmelia.app.data.remote.dto.TyAccountSyncRequest
import com.solmelia.app.data.remote.unwrap

class TyAccountRepository(
    private val api: ApiService,
    session: SessionManager,
) : BaseRepository(session) {

    suspend fun getAccounts(): List<TyAccount> = call {
        val (token, userId) = requireAuth()
        // Only page 1 with a page size of 50 is requested, so at most one page of accounts is
        // fetched, and a null list becomes empty.
        api.getTyAccounts(token, userId, 1, 50).unwrap().list.orEmpty()
    }

    suspend fun createAccount(email: String): TyAccountCreateData = call {
        val (token, userId) = requireAuth()
        val resp = api.createTyAccount(
            TyAccountCreateRequest(
                token = token,
                userId = userId.toInt(),
                email = email.trim(),
            )
        )
        resp.ensureSuccess()
        resp.data ?: TyAccountCreateData()
    }

    suspend fun syncAccounts(): TyAccountCreateData = call {
        val (token, userId) = requireAuth()
        val resp = api.syncTyAccounts(
            TyAccountSyncRequest(token = token, userId = userId.toInt())
        )
        resp.ensureSuccess()
        resp.data ?: TyAccountCreateData()
    }
}
