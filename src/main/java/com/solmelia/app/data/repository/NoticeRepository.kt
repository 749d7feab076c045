/*
 * Fetches paged notices and marks a notice read, each sending the token and user id taken from
 * requireAuth along with its own arguments.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.NoticeListData
import com.solmelia.app.data.remote.unwrap

class NoticeRepository(private val api: ApiService, session: SessionManager) : BaseRepository(session) {
    suspend fun getNoticeList(page: Int, pageSize: Int): NoticeListData {
        return call {
            val (token, userId) = requireAuth()
            api.getNoticeList(token, userId, page, pageSize).unwrap()
        }
    }

    suspend fun markRead(id: Int) {
        val (token, userId) = requireAuth()
        // The unwrapped result is discarded, so the request is made only for its effect on the
        // server.
        api.markNoticeRead(token, userId, id).unwrap()
    }
}
