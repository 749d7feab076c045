/*
 * Wraps the free-trial cloud desk API. getInfo sends the session token and user id directly.
 * Lookup, session creation and status each build one shared desk request from a machine through
 * the private extension. That extension also needs auth, parses the user id as an integer and
 * picks a single identifier. sessionPayload makes the same machine-id-first choice as a plain map.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiException
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.CloudSelfLookupData
import com.solmelia.app.data.remote.dto.CloudSelfSessionData
import com.solmelia.app.data.remote.dto.CloudSelfStatusData
import com.solmelia.app.data.remote.dto.FreeTrialDeskRequest
import com.solmelia.app.data.remote.dto.FreeTrialInfoData
import com.solmelia.app.data.remote.dto.FreeTrialMachine
import com.solmelia.app.data.remote.unwrap

class FreeTrialRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    val isLoggedIn: Boolean
        get() = session.isLoggedIn

    /**
     * Returns the pair only when both token and user id are non-null and non-blank, so token "abc"
     * with userId " " gives null.
     */
    fun currentAuth(): Pair<String, String>? {
        return session.token?.takeIf { it.isNotBlank() }?.let { token ->
            session.userId?.takeIf { it.isNotBlank() }?.let { userId -> token to userId }
        }
    }

    suspend fun getInfo(): FreeTrialInfoData {
        return call {
            val (token, userId) = requireAuth()
            api.getFreeTrialInfo(token, userId).unwrap()
        }
    }

    suspend fun lookupDesk(machine: FreeTrialMachine): CloudSelfLookupData {
        return call {
            api.lookupFreeTrialDesk(machine.freeTrialDeskRequest()).unwrap()
        }
    }

    suspend fun createDeskSession(machine: FreeTrialMachine): CloudSelfSessionData {
        return call {
            api.createFreeTrialDeskSession(machine.freeTrialDeskRequest()).unwrap()
        }
    }

    suspend fun getStatus(machine: FreeTrialMachine): CloudSelfStatusData {
        return call {
            api.getFreeTrialStatus(machine.freeTrialDeskRequest()).unwrap()
        }
    }

    /**
     * Needs no auth: machineId "  m1 " gives machine_id "m1", a blank machineId with id 7 gives id
     * 7, and neither gives an empty map.
     */
    fun sessionPayload(machine: FreeTrialMachine): Map<String, Any?> {
        val raw = machine.machineId.orEmpty().trim()
        return when {
            raw.isNotBlank() -> mapOf("machine_id" to raw)
            machine.id != null -> mapOf("id" to machine.id)
            else -> emptyMap()
        }
    }

    // Sends the machine id when present, otherwise falls back to the numeric id.
    private fun FreeTrialMachine.freeTrialDeskRequest(): FreeTrialDeskRequest {
        val (token, userIdValue) = requireAuth()
        val raw = machineId.orEmpty().trim()
        val internalId = id
        // Rejects a blank machineId with a null id before the user id is parsed, because the
        // request needs at least one identifier.
        if (raw.isBlank() && internalId == null) throw ApiException("云电脑信息异常")
        // A stored user id such as "abc" cannot become an Int and is reported with code 401.
        val userId = userIdValue.toIntOrNull()
            ?: throw ApiException("用户信息异常，请重新登录", code = 401)
        return FreeTrialDeskRequest(
            token = token,
            userId = userId,
            machineId = raw.takeIf { it.isNotBlank() },
            id = internalId.takeIf { raw.isBlank() }
        )
    }
}
