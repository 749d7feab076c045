/*
 * Turns a WeChat OpenSDK login into a suspending call that returns the authorization code, and
 * opens mini programs. authorize stores its continuation in pending and sends the request. The
 * response later comes through handleIntent to handleWechatResponse, which clears pending and
 * resumes the caller with the code or an exception. Only one authorization can be in flight at a
 * time. ensureApi caches a single API instance for the last app id used, and both flows share it.
 */
package com.solmelia.app.wechat

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.solmelia.app.ui.theme.restoreAuthStatusBar
import com.solmelia.app.ui.theme.restoreAuthStatusBarDuringWindowTransition
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class WechatAuthManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * wxApi and appId are always replaced together, so the cached instance matches the id it was
     * registered with.
     */
    private var wxApi: IWXAPI? = null
    private var appId: String? = null
    /**
     * Holds the caller of the one authorization in flight, or null when none is waiting.
     */
    private var pending: CancellableContinuation<String>? = null

    fun hasPendingAuthorization(): Boolean = pending != null

    /**
     * Clears pending before resuming, so a late WeChat response finds nothing. Returns true
     * whenever an authorization was pending, even if it could no longer be resumed.
     */
    fun cancelPendingIfAny(reason: String = "已取消微信登录"): Boolean {
        val continuation = pending ?: return false
        pending = null
        if (continuation.isActive) {
            continuation.resumeWithException(WechatAuthCancelledException(reason))
        }
        return true
    }

    suspend fun authorize(appId: String, hostActivity: Activity? = null): String = suspendCancellableCoroutine { continuation ->
        if (pending != null) {
            continuation.resumeWithException(IllegalStateException("微信授权正在进行中"))
            return@suspendCancellableCoroutine
        }
        val api = ensureApi(appId)
        if (!api.isWXAppInstalled) {
            continuation.resumeWithException(IllegalStateException("请先安装微信"))
            return@suspendCancellableCoroutine
        }
        // A supported-API value of zero or below is treated as a version without authorization
        // login.
        if (api.wxAppSupportAPI <= 0) {
            continuation.resumeWithException(IllegalStateException("当前微信版本不支持授权登录"))
            return@suspendCancellableCoroutine
        }

        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "ydnzj_wx_login"
        }
        // Stored before sendReq so the response can find it. If the caller's coroutine is
        // cancelled, pending is cleared and later responses are ignored.
        pending = continuation
        continuation.invokeOnCancellation { pending = null }
        // 拉起微信前后恢复状态栏。
        hostActivity?.restoreAuthStatusBar()
        val sendOk = api.sendReq(req)
        hostActivity?.restoreAuthStatusBarDuringWindowTransition()
        // No response will come after a failed send, so pending is cleared and the caller fails
        // now.
        if (!sendOk) {
            pending = null
            continuation.resumeWithException(IllegalStateException("微信授权请求发送失败"))
        }
    }

    fun handleIntent(intent: Intent?) {
        // Does nothing while no API has been created yet, so such a response is dropped.
        wxApi?.handleIntent(intent, object : IWXAPIEventHandler {
            override fun onReq(req: BaseReq) = Unit
            override fun onResp(resp: BaseResp) = handleWechatResponse(resp)
        })
    }

    fun handleWechatResponse(resp: BaseResp) {
        when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> handleAuthResponse(resp)
            ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> handleMiniProgramResponse(resp)
            else -> Unit
        }
    }

    private fun handleAuthResponse(resp: BaseResp) {
        if (resp.type != ConstantsAPI.COMMAND_SENDAUTH) return
        // Clearing pending before resuming means each continuation resumes at most once. A
        // response that arrives with nothing pending is ignored.
        val continuation = pending ?: return
        pending = null
        val authResp = resp as? SendAuth.Resp
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val code = authResp?.code.orEmpty()
                // A success result without a code still counts as a failure.
                if (code.isBlank()) {
                    continuation.resumeWithException(IllegalStateException("微信未返回授权码"))
                } else {
                    continuation.resume(code)
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL ->
                continuation.resumeWithException(WechatAuthCancelledException("已取消微信登录"))
            BaseResp.ErrCode.ERR_AUTH_DENIED ->
                continuation.resumeWithException(IllegalStateException("微信授权被拒绝"))
            else ->
                continuation.resumeWithException(IllegalStateException(resp.errStr?.takeIf { it.isNotBlank() } ?: "微信授权失败"))
        }
    }

    private fun handleMiniProgramResponse(resp: BaseResp) {
        // 预留：小程序跳转结果回调
    }

    /**
     * Throws instead of suspending, and nothing tracks the result because
     * handleMiniProgramResponse ignores it.
     */
    fun launchMiniProgram(
        mobileAppId: String,
        userName: String = CUSTOMER_SERVICE_USER_NAME,
        path: String = CUSTOMER_SERVICE_PATH,
    ) {
        val api = ensureApi(mobileAppId)
        if (!api.isWXAppInstalled) throw IllegalStateException("请先安装微信")
        val req = WXLaunchMiniProgram.Req().apply {
            this.userName = userName
            this.path = path
            miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        }
        if (!api.sendReq(req)) throw IllegalStateException("无法打开微信小程序")
    }

    private fun ensureApi(nextAppId: String): IWXAPI {
        val current = wxApi
        // A different app id creates and registers a new instance that replaces the cached one,
        // and handleIntent uses it from then on.
        if (current != null && appId == nextAppId) return current
        return WXAPIFactory.createWXAPI(appContext, nextAppId, true).also { api ->
            api.registerApp(nextAppId)
            wxApi = api
            appId = nextAppId
        }
    }

    companion object {
        const val CUSTOMER_SERVICE_USER_NAME = "YOUR_MINI_PROGRAM_USER_NAME"
        const val CUSTOMER_SERVICE_PATH = "pages/contact/contact"
    }
}
