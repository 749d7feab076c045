/*
 * Holds the login session in a private SharedPreferences file and mirrors it into a StateFlow that
 * every write refreshes by re-reading prefs. Reported auth failures go through confirmExpired,
 * which asks the validator injected by setAuthSessionValidator whether the session really expired.
 * Only a confirmed expiry clears storage and emits a tip on the expired flow. Without a validator,
 * each check counts as unavailable and the session is kept.
 */
package com.solmelia.app.data.local

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * loadState() runs during construction, so prefs must be declared above this line to be
     * initialised before it is read.
     */
    private val _state = MutableStateFlow(loadState())
    val state: StateFlow<SessionState> = _state.asStateFlow()
    /**
     * The one-slot buffer lets the non-suspending tryEmit in markExpired succeed while a collector
     * is busy. With no collector, the tip is not kept.
     */
    private val _expired = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val expired: SharedFlow<String> = _expired.asSharedFlow()
    /** 串行化过期复核。 */
    private val expirationCheckMutex = Mutex()
    @Volatile
    private var authSessionValidator: (suspend (String, String) -> SessionValidationResult?)? = null

    /**
     * Blank stored strings read as null, so isLoggedIn requires both values to be non-blank.
     */
    val token: String? get() = prefs.getString(KEY_TOKEN, null)?.ifBlank { null }
    val userId: String? get() = prefs.getString(KEY_USER_ID, null)?.ifBlank { null }
    val clientType: String get() = prefs.getString(KEY_CLIENT_TYPE, null) ?: "app"

    val isLoggedIn: Boolean get() = !token.isNullOrBlank() && !userId.isNullOrBlank()

    /** Call forms of token, userId and isLoggedIn used by repositories and view models. */
    @JvmName("currentToken")
    fun getToken(): String? = token

    @JvmName("currentUserId")
    fun getUserId(): String? = userId

    @JvmName("checkLoggedIn")
    fun isLoggedIn(): Boolean = isLoggedIn

    fun saveLoginSession(token: String?, userId: String?, clientType: String?, mobile: String?): Boolean {
        if (token.isNullOrBlank() || userId.isNullOrBlank()) return false
        // clear() runs first in the same edit, so fields from a previous account, such as its
        // mobile, never carry over into the new session.
        prefs.edit()
            .clear()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_CLIENT_TYPE, clientType ?: "app")
            .putString(KEY_MOBILE, mobile)
            .apply()
        // apply() updates the in-memory values at once, so loadState() already sees the new
        // session even though the disk write is async.
        _state.value = loadState()
        return true
    }

    fun updateMobile(mobile: String?) {
        if (mobile.isNullOrBlank()) return
        prefs.edit().putString(KEY_MOBILE, mobile).apply()
        _state.value = loadState()
    }

    fun clear() {
        prefs.edit().clear().apply()
        _state.value = loadState()
    }

    fun setAuthSessionValidator(validator: suspend (String, String) -> SessionValidationResult?) {
        authSessionValidator = validator
    }

    /**
     * 用当前 token/userId 独立复核会话，只有确认过期才删除登录态。
     * 返回 true 表示本地已无登录态或已确认过期。
     */
    suspend fun confirmExpired(message: String?): Boolean = expirationCheckMutex.withLock {
        val sessionToken = token
        val sessionUserId = userId
        // With no local session there is nothing to expire, so the caller treats it as already
        // logged out.
        if (sessionToken.isNullOrBlank() || sessionUserId.isNullOrBlank()) return true
        val result = try {
            authSessionValidator?.invoke(sessionToken, sessionUserId)
                ?: SessionValidationResult.UNAVAILABLE
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller is not handled like an
            // unreachable server.
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "session validation unavailable", error)
            SessionValidationResult.UNAVAILABLE
        }
        // The validator suspends while holding the mutex. If the session changed in the meantime,
        // this result describes the old session and must not clear the new one.
        if (token != sessionToken || userId != sessionUserId) return false
        when (result) {
            SessionValidationResult.EXPIRED -> {
                markExpired(message)
                true
            }
            SessionValidationResult.VALID -> {
                Log.w(TAG, "ignored unconfirmed auth failure: $message")
                false
            }
            SessionValidationResult.UNAVAILABLE -> {
                Log.w(TAG, "kept session because expiration could not be confirmed: $message")
                false
            }
        }
    }

    private fun markExpired(message: String?) {
        if (!isLoggedIn) return
        Log.w(TAG, "session expired by server: $message")
        clear()
        _expired.tryEmit(expiredTip(message))
    }

    private fun expiredTip(raw: String?): String {
        val msg = raw?.trim().orEmpty()
        return when {
            // A message containing 注销 or 禁用 is shown as-is. Any other message, including null,
            // becomes the generic expiry prompt.
            msg.contains("注销") || msg.contains("禁用") -> msg
            else -> "登录已过期，请重新登录"
        }
    }

    private fun loadState(): SessionState = SessionState(
        loggedIn = isLoggedIn,
        token = token,
        userId = userId,
        mobile = prefs.getString(KEY_MOBILE, null)
    )

    companion object {
        private const val TAG = "SessionManager"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "userId"
        private const val KEY_CLIENT_TYPE = "client_type"
        private const val KEY_MOBILE = "mobile"
    }
}
