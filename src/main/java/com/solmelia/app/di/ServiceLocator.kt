/*
 * Builds the app's shared objects once, on first access, and hands them out from one object so
 * that every screen gets the same instances. The storage classes are built from the saved
 * application context. The network API is built on the session. Each repository is built on both
 * the API and the session. Building the API also gives the session the check it uses to decide
 * whether a token is still valid.
 */
package com.solmelia.app.di

import android.content.Context
import com.solmelia.app.auth.OneClickLoginManager
import com.solmelia.app.data.local.InviteBannerStore
import com.solmelia.app.data.local.PrivacyConsentStore
import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.local.SessionValidationResult
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.NetworkModule
import com.solmelia.app.data.repository.AccountCancelRepository
import com.solmelia.app.data.repository.AgreementRepository
import com.solmelia.app.data.repository.AuthRepository
import com.solmelia.app.data.repository.CloudRepository
import com.solmelia.app.data.repository.CloudShopRepository
import com.solmelia.app.data.repository.FreeTrialRepository
import com.solmelia.app.data.repository.MallRepository
import com.solmelia.app.data.repository.NoticeRepository
import com.solmelia.app.data.repository.PromoRepository
import com.solmelia.app.data.repository.RedeemRepository
import com.solmelia.app.data.repository.SiteRepository
import com.solmelia.app.data.repository.TyAccountRepository
import com.solmelia.app.data.repository.TyLegacyRepository
import com.solmelia.app.data.repository.TyManualRepository
import com.solmelia.app.data.repository.UserRepository
import com.solmelia.app.data.repository.WalletRepository
import com.solmelia.app.data.repository.YdAccountRepository
import com.solmelia.app.data.repository.YdPhoneAccountRepository
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.wechat.WechatAuthManager
import java.util.concurrent.CancellationException

/**
 * 简易服务定位器。
 * 使用前需调用 init，之后通过 ServiceLocator.xxx 访问依赖。
 */
object ServiceLocator {
    /**
     * Any property that needs this and is read before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    fun init(context: Context) {
        // Keeps the application context rather than the one passed in, so an Activity handed to
        // init is not held by this object. Calling init again does not rebuild instances already
        // created.
        appContext = context.applicationContext
    }

    /**
     * Kotlin's default lazy is synchronized, so two threads reading this first still get one
     * SessionManager.
     */
    val session: SessionManager by lazy { SessionManager(appContext) }
    val privacyConsentStore: PrivacyConsentStore by lazy { PrivacyConsentStore(appContext) }
    val inviteBannerStore: InviteBannerStore by lazy { InviteBannerStore(appContext) }

    /**
     * The session validator is only installed once something first reads api, which happens
     * through any repository or oneClickLoginManager.
     */
    private val api: ApiService by lazy {
        NetworkModule.createApiService(session).also { apiService ->
            session.setAuthSessionValidator { token, userId ->
                try {
                    val response = apiService.getUserInfo(token, userId)
                    // For example, code 0 gives VALID, 401 gives EXPIRED, and 500 gives
                    // UNAVAILABLE.
                    when (response.code) {
                        0 -> SessionValidationResult.VALID
                        401 -> SessionValidationResult.EXPIRED
                        else -> SessionValidationResult.UNAVAILABLE
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling the caller is not reported as an unreachable
                    // server.
                    throw error
                } catch (_: Exception) {
                    // Network or parsing failures map to UNAVAILABLE, not EXPIRED, so a failed
                    // call alone never marks the session as expired.
                    SessionValidationResult.UNAVAILABLE
                }
            }
        }
    }

    /**
     * Every repository receives the same api and session instances.
     */
    val authRepository: AuthRepository by lazy { AuthRepository(api, session) }
    val userRepository: UserRepository by lazy { UserRepository(api, session) }
    val walletRepository: WalletRepository by lazy { WalletRepository(api, session) }
    val noticeRepository: NoticeRepository by lazy { NoticeRepository(api, session) }
    val ydAccountRepository: YdAccountRepository by lazy { YdAccountRepository(api, session) }
    val ydPhoneAccountRepository: YdPhoneAccountRepository by lazy { YdPhoneAccountRepository(api, session) }
    val tyAccountRepository: TyAccountRepository by lazy { TyAccountRepository(api, session) }
    val tyLegacyRepository: TyLegacyRepository by lazy { TyLegacyRepository(api, session) }
    val tyManualRepository: TyManualRepository by lazy { TyManualRepository(api, session) }
    val cloudRepository: CloudRepository by lazy { CloudRepository(api, session) }
    val cloudShopRepository: CloudShopRepository by lazy { CloudShopRepository(api, session) }
    val mallRepository: MallRepository by lazy { MallRepository(api, session) }
    val promoRepository: PromoRepository by lazy { PromoRepository(api, session) }
    val redeemRepository: RedeemRepository by lazy { RedeemRepository(api, session) }
    val freeTrialRepository: FreeTrialRepository by lazy { FreeTrialRepository(api, session) }
    val agreementRepository: AgreementRepository by lazy { AgreementRepository(api, session) }
    val accountCancelRepository: AccountCancelRepository by lazy { AccountCancelRepository(api, session) }
    val siteRepository: SiteRepository by lazy { SiteRepository(api, session) }

    val oneClickLoginManager: OneClickLoginManager by lazy {
        // Reading this also creates authRepository and, through it, api.
        OneClickLoginManager(appContext, authRepository)
    }
    val wechatAuthManager: WechatAuthManager by lazy {
        WechatAuthManager(appContext)
    }
    val appPayManager: AppPayManager by lazy {
        // Only the application context is passed in.
        AppPayManager(appContext)
    }
}
