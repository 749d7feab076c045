/*
 * Runs app payments through the Alipay and WeChat SDKs and reports each outcome as an
 * AppPayResult. The Alipay path blocks on an IO thread until the SDK returns a result map. The
 * WeChat path suspends and stores its continuation in pendingWechatPay. Only a pay response passed
 * to handleWechatIntent resumes it. One cached IWXAPI, built for the last app id used, both sends
 * requests and parses incoming intents.
 */
package com.solmelia.app.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.solmelia.app.data.remote.dto.WechatPayParams
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AppPayManager(context: Context) {
    private val appContext = context.applicationContext

    private var wxApi: IWXAPI? = null
    private var wxAppId: String? = null
    /**
     * Holds at most one in-flight WeChat payment; non-null means a request was sent and still
     * awaits its response.
     */
    private var pendingWechatPay: CancellableContinuation<AppPayResult>? = null

    /**
     * Switches to Dispatchers.IO because payV2 blocks until the Alipay flow finishes.
     */
    suspend fun payByAlipay(activity: Activity, orderStr: String): AppPayResult = withContext(Dispatchers.IO) {
        if (orderStr.isBlank()) {
            return@withContext AppPayResult(success = false, message = "缺少支付宝订单参数")
        }
        val result = PayTask(activity).payV2(orderStr, true)
        val resultStatus = result["resultStatus"]
        val memo = result["memo"]
        // A status of "9000" maps to success and "6001" to cancellation; any other or missing
        // status is a failure carrying memo when present.
        when (resultStatus) {
            "9000" -> AppPayResult(success = true, message = memo)
            "6001" -> AppPayResult(success = false, cancelled = true, message = "已取消支付宝支付")
            else -> AppPayResult(success = false, message = memo ?: "支付宝支付未完成")
        }
    }

    suspend fun payByWechat(params: WechatPayParams): AppPayResult = suspendCancellableCoroutine { continuation ->
        if (pendingWechatPay != null) {
            continuation.resume(AppPayResult(success = false, message = "微信支付正在进行中"))
            return@suspendCancellableCoroutine
        }

        val appId = params.resolvedAppId
        val partnerId = params.resolvedPartnerId
        val prepayId = params.resolvedPrepayId
        val nonceStr = params.resolvedNonceStr
        val timeStamp = params.resolvedTimeStamp
        val sign = params.sign

        // Each field must be non-blank; if any is missing, the call fails before the SDK is
        // touched.
        if (appId.isNullOrBlank() || partnerId.isNullOrBlank() || prepayId.isNullOrBlank() || nonceStr.isNullOrBlank() || timeStamp.isNullOrBlank() || sign.isNullOrBlank()) {
            continuation.resume(AppPayResult(success = false, message = "缺少微信支付参数"))
            return@suspendCancellableCoroutine
        }

        val api = ensureWxApi(appId)
        if (!api.isWXAppInstalled) {
            continuation.resume(AppPayResult(success = false, message = "请先安装微信"))
            return@suspendCancellableCoroutine
        }

        // Stored before sendReq so a response arriving through handleWechatIntent finds it;
        // cancellation clears it so a late response is ignored.
        pendingWechatPay = continuation
        continuation.invokeOnCancellation {
            pendingWechatPay = null
        }

        val request = PayReq().apply {
            this.appId = appId
            this.partnerId = partnerId
            this.prepayId = prepayId
            // Uses "Sign=WXPay" when the params carry no packageValue.
            this.packageValue = params.packageValue ?: "Sign=WXPay"
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
        }
        // If sending fails, no response will come back, so the slot is cleared and the caller is
        // resumed with a failure.
        if (!api.sendReq(request)) {
            pendingWechatPay = null
            continuation.resume(AppPayResult(success = false, message = "微信支付请求发送失败"))
        }
    }

    fun handleWechatIntent(intent: Intent) {
        // Does nothing until payByWechat has created an API instance.
        wxApi?.handleIntent(
            intent,
            object : IWXAPIEventHandler {
                override fun onReq(req: BaseReq) = Unit

                override fun onResp(resp: BaseResp) {
                    handleWechatPayResponse(resp)
                }
            }
        )
    }

    private fun handleWechatPayResponse(resp: BaseResp) {
        // Ignores responses that are not pay results, and any response when no payment is pending.
        if (resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return
        }
        val continuation = pendingWechatPay ?: return
        // Cleared before resuming so a repeated response cannot resume the same continuation
        // twice.
        pendingWechatPay = null
        val result = when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> AppPayResult(success = true)
            BaseResp.ErrCode.ERR_USER_CANCEL -> AppPayResult(success = false, cancelled = true, message = "已取消微信支付")
            else -> AppPayResult(success = false, message = resp.errStr?.takeIf(String::isNotBlank) ?: "微信支付未完成")
        }
        continuation.resume(result)
    }

    private fun ensureWxApi(appId: String): IWXAPI {
        val current = wxApi
        if (current != null && wxAppId == appId) {
            return current
        }
        // Replaces both cached fields; the true argument asks the SDK to check the app signature.
        return WXAPIFactory.createWXAPI(appContext, appId, true).apply {
            registerApp(appId)
            wxApi = this
            wxAppId = appId
        }
    }
}
