/*
 * Wraps ApiService calls for YD phone accounts in BaseRepository's call block. It lists and
 * creates accounts and finds a YD phone product in the mall. The account methods take a token and
 * user id from requireAuth before calling the API, while the product search sends no credentials.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.ensureSuccess
import com.solmelia.app.data.remote.unwrap
import com.solmelia.app.data.remote.dto.MallProduct
import com.solmelia.app.data.remote.dto.YdPhoneAccount
import com.solmelia.app.data.remote.dto.YdPhoneAccountCreateRequest
import com.solmelia.app.ui.util.isYdPhoneProduct

class YdPhoneAccountRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    /**
     * A null list in the unwrapped response becomes an empty list. By default, page 1 is requested
     * with 50 items.
     */
    suspend fun getAccounts(page: Int = 1, pageSize: Int = 50): List<YdPhoneAccount> = call {
        val (token, userId) = requireAuth()
        api.getYdPhoneAccounts(token = token, userId = userId, page = page, pageSize = pageSize)
            .unwrap().list.orEmpty()
    }

    /**
     * Returns nothing; a failed response is checked through ensureSuccess, and the email is
     * trimmed before sending.
     */
    suspend fun createAccount(productId: Int, email: String) {
        call {
            val (token, userId) = requireAuth()
            api.createYdPhoneAccount(
                YdPhoneAccountCreateRequest(
                    token = token,
                    userId = userId.toInt(),
                    productId = productId,
                    email = email.trim()
                )
            ).ensureSuccess()
        }
    }

    /** Scans the app-visible mall groups in order and returns the first YD phone product found, or null. */
    suspend fun findFirstYdPhoneProduct(): MallProduct? = call {
        val groups = api.getMallGroups("app").unwrap().list.orEmpty()
        groups.filter { it.isVisibleFor("app") }.forEach { group ->
            val id = group.id ?: return@forEach
            // Fetches products one group at a time, so requests grow with each group scanned
            // before a match.
            val products = api.getMallProducts(id).unwrap().list.orEmpty()
            val hit = products.firstOrNull { isYdPhoneProduct(it) }
            // return@call exits the whole call lambda, ending the scan at the first match.
            if (hit != null) return@call hit
        }
        null
    }
}
