/*
 * Wraps the authentication endpoints of ApiService and keeps SessionManager in step with them.
 * Password flows first encrypt the password with an RSA public key that is fetched once and
 * cached. Successful logins write the token and member id into the session, and logout clears it.
 * Most operations run inside the inherited call block, while getRegisterEnabled and logout handle
 * their own failures. WeChat login and launch-ticket creation read the envelope code directly, so
 * specific codes can map to distinct results or exceptions.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.auth.OneClickLoginNavigation
import com.solmelia.app.core.crypto.RsaEncryptor
import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiException
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.unwrap
import com.solmelia.app.data.remote.dto.LoginData
import com.solmelia.app.data.remote.dto.OneClickConfigData
import com.solmelia.app.data.remote.dto.VoidData
import com.solmelia.app.data.remote.dto.WxAppConfigData
import com.solmelia.app.data.remote.dto.WxAppLoginData

class AuthRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    /**
     * Volatile makes a key written on one thread visible to others; two concurrent first calls may
     * both fetch it, and the last write stays.
     */
    @Volatile
    private var cachedPublicKey: String? = null

    /**
     * Only a successful fetch is cached, so after a failure or a null key the next call asks the
     * server again.
     */
    private suspend fun publicKey(): String {
        val cached = cachedPublicKey
        if (cached != null) return cached
        val key = api.getPublicKey().unwrap().publicKey ?: throw ApiException("获取公钥失败")
        cachedPublicKey = key
        return key
    }

    suspend fun login(mobile: String, password: String): LoginData = call {
        val encrypted = RsaEncryptor.encrypt(password, publicKey())
        val data = api.login(mobile, encrypted, "app").unwrap()
        persist(data)
        data
    }

    /**
     * Unlike login, the returned LoginData is not persisted here, so registering does not by
     * itself sign the user in locally.
     */
    suspend fun register(
        mobile: String,
        code: String,
        password: String,
        inviterId: Int? = null
    ): LoginData = call {
        val encrypted = RsaEncryptor.encrypt(password, publicKey())
        api.register(mobile, code, encrypted, "app", inviterId).unwrap()
    }

    suspend fun resetPassword(mobile: String, code: String, password: String): VoidData = call {
        val encrypted = RsaEncryptor.encrypt(password, publicKey())
        api.resetPassword(mobile, code, encrypted).unwrap()
    }

    // 获取失败时默认允许注册
    suspend fun getRegisterEnabled(): Boolean = try {
        // A null flag counts as enabled; only an explicit false disables registration.
        api.getRegisterOptions().unwrap().registerEnabled != false
    } catch (e: Exception) {
        true
    }

    suspend fun getWxAppConfig(): WxAppConfigData = call { api.getWxAppConfig().unwrap() }

    suspend fun getOneClickConfig(): OneClickConfigData =
        call { api.getOneClickConfig().unwrap() }

    suspend fun oneClickLogin(accessToken: String): LoginData = call {
        val data = api.oneClickLogin(accessToken, "app").unwrap()
        persist(data)
        data
    }

    /**
     * Code 0 requires data and stores the session, code 2 returns NeedBind with possibly null
     * data, and 401 is thrown with the extra 401 argument so callers can tell it apart.
     */
    suspend fun wxAppLogin(code: String): WxAppLoginResult = call {
        val envelope = api.wxAppLogin(code, "app")
        when (envelope.code) {
            0 -> {
                val data = envelope.data ?: throw ApiException(envelope.msg ?: "微信登录数据异常")
                persist(data)
                WxAppLoginResult.Success(data)
            }
            2 -> WxAppLoginResult.NeedBind(
                message = envelope.msg ?: "该微信未绑定账号",
                data = envelope.data
            )
            401 -> throw ApiException(envelope.msg ?: "请先登录", envelope.code, 401)
            else -> throw ApiException(envelope.msg ?: "微信登录失败", envelope.code)
        }
    }

    suspend fun createHdLaunchTicket(targetUrl: String): String = call {
        val (token, userId) = requireAuth()
        val envelope = api.createHdLaunchTicket(token, userId, targetUrl.trim())
        if (envelope.code == 401) {
            throw ApiException(envelope.msg ?: "请先登录", envelope.code, 401)
        }
        if (envelope.code != 0) {
            throw ApiException(envelope.msg ?: "打开活动页失败，请稍后重试", envelope.code)
        }
        // A null or blank url collapses to an empty string, which ifBlank turns into an exception,
        // so the returned url is never blank.
        envelope.data?.url?.trim().orEmpty().ifBlank {
            throw ApiException("打开活动页失败，请稍后重试")
        }
    }

    suspend fun sendRegisterCode(mobile: String) = call { api.sendRegisterCode(mobile).unwrap() }

    suspend fun sendResetCode(mobile: String) = call { api.sendResetCode(mobile).unwrap() }

    /**
     * Token and user id are read before the finally block clears them; the server request is sent
     * only when both are non-blank.
     */
    suspend fun logout() {
        val token = session.token
        val userId = session.userId
        try {
            if (!token.isNullOrBlank() && !userId.isNullOrBlank()) {
                api.logout(token = token, userId = userId, clientType = session.clientType)
            }
        } catch (e: Exception) {
            // 忽略登出请求失败，仍清除本地会话
        } finally {
            // Runs even when the logout request throws, so local state is always wiped.
            session.clear()
            OneClickLoginNavigation.reset()
        }
    }

    private fun persist(data: LoginData) {
        session.saveLoginSession(
            token = data.token,
            userId = data.memberId,
            clientType = data.clientType ?: "app",
            mobile = data.mobile
        )
    }

    /**
     * Unlike the LoginData overload, this one checks the Boolean from saveLoginSession and fails
     * the WeChat login when it is false.
     */
    private fun persist(data: WxAppLoginData) {
        if (!session.saveLoginSession(
                token = data.token,
                userId = data.memberId,
                clientType = data.clientType ?: "app",
                mobile = data.mobile
            )
        ) {
            throw ApiException("微信登录数据异常，请重试")
        }
    }
}
