package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.ensureSuccess
import com.solmelia.app.data.remote.unwrap
import com.solmelia.app.data.remote.dto.YdAccount
import com.solmelia.app.data.remote.dto.YdAccountCreateRequest

/**
 * Yd 账号仓库：查列表 / 绑定已有。
 */
class YdAccountRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    /** 当前用户绑定的账号列表（第一页，最多 50 条）。 */
    suspend fun getAccounts(): List<YdAccount> = call {
        val (token, uid) = requireAuth()
        // Only the first page of up to 50 is fetched, so any accounts beyond that are not
        // returned.
        // A null list is treated as no accounts.
        api.getYdAccounts(token = token, userId = uid, page = 1, pageSize = 50).unwrap().list ?: emptyList()
    }

    /**
     * 绑定已有账号：mobile 与 mail 为空白时按 null 提交（activation_type=0）。
     */
    suspend fun createAccount(mobile: String?, mail: String?) {
        call {
            val (token, uid) = requireAuth()
            // count is always 1 and activation_type "0". Only success is checked, and the response data
            // is discarded.
            api.createYdAccount(
                YdAccountCreateRequest(
                    token = token,
                    userId = uid.toInt(),
                    count = 1,
                    activationType = "0",
                    mail = mail?.takeIf { it.isNotBlank() },
                    mobile = mobile?.takeIf { it.isNotBlank() }
                )
            ).ensureSuccess()
        }
    }
}
