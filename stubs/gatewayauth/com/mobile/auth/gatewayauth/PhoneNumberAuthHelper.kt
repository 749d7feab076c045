/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), which no public
 * repository serves. It declares only what the app's OneClickLoginManager and
 * OneClickAuthUiConfigurator call. There is no carrier network here, so every check reports
 * failure; nothing ever hands out a token.
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mobile.auth.gatewayauth.model.TokenRet

/**
 * Entry point of the one-click login SDK: one instance per process (the context is not needed
 * here), holding the listener given to the last getInstance / setAuthListener call.
 *
 * checkEnvAvailable, accelerateLoginPage and getLoginToken answer on the main thread with
 * onTokenFailed and code 600008 (no cellular network), which the app treats as "one-click login
 * unavailable" and falls back to password login. No authorisation page is ever shown.
 */
class PhoneNumberAuthHelper private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var authListener: TokenResultListener? = null
    private var uiClickListener: AuthUIControlClickListener? = null
    private var authUIConfig: AuthUIConfig? = null
    private val xmlConfigs = mutableListOf<AuthRegisterXmlConfig>()
    private var authSDKInfo: String? = null
    private var userControlsPageCancel = false
    private var pageUseDayLight = false
    private var landscapeFullScreen = false
    private var expandCheckedScope = false

    val reporter: PnsReporter = PnsReporter()

    fun setAuthSDKInfo(secretInfo: String?) {
        authSDKInfo = secretInfo
    }

    fun setAuthListener(listener: TokenResultListener?) {
        authListener = listener
    }

    fun checkEnvAvailable(serviceType: Int) {
        postTokenFailed(noCellularNetwork())
    }

    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener?) {
        val ret = noCellularNetwork()
        mainHandler.post { listener?.onTokenFailed(VENDOR_NONE, ret) }
    }

    fun getLoginToken(context: Context?, timeout: Int) {
        postTokenFailed(noCellularNetwork())
    }

    /** No page is shown here, so there is nothing to close or to stop loading. */
    fun quitLoginPage() = Unit

    fun hideLoginLoading() = Unit

    fun userControlAuthPageCancel() {
        userControlsPageCancel = true
    }

    fun setAuthPageUseDayLight(useDayLight: Boolean) {
        pageUseDayLight = useDayLight
    }

    fun keepAuthPageLandscapeFullSreen(keep: Boolean) {
        landscapeFullScreen = keep
    }

    fun expandAuthPageCheckedScope(expand: Boolean) {
        expandCheckedScope = expand
    }

    fun setUIClickListener(listener: AuthUIControlClickListener?) {
        uiClickListener = listener
    }

    fun addAuthRegisterXmlConfig(config: AuthRegisterXmlConfig) {
        xmlConfigs += config
    }

    fun removeAuthRegisterXmlConfig() {
        xmlConfigs.clear()
    }

    /** The app registers no custom views or privacy-page layouts; these only mirror the SDK. */
    fun removeAuthRegisterViewConfig() = Unit

    fun removePrivacyAuthRegisterViewConfig() = Unit

    fun removePrivacyRegisterXmlConfig() = Unit

    fun setAuthUIConfig(config: AuthUIConfig?) {
        authUIConfig = config
    }

    /** Delivered to the listener current at delivery time; a listener removed meanwhile gets nothing. */
    private fun postTokenFailed(ret: String) {
        mainHandler.post { authListener?.onTokenFailed(ret) }
    }

    private fun noCellularNetwork(): String =
        TokenRet(code = CODE_NO_CELLULAR_NETWORK, msg = "蜂窝网络未开启或不可用").toJsonString()

    companion object {
        const val SERVICE_TYPE_LOGIN = 2

        private const val CODE_NO_CELLULAR_NETWORK = "600008"
        private const val VENDOR_NONE = ""

        @Volatile
        private var instance: PhoneNumberAuthHelper? = null

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper {
            val helper = instance ?: synchronized(this) {
                instance ?: PhoneNumberAuthHelper().also { instance = it }
            }
            helper.setAuthListener(listener)
            return helper
        }
    }
}
