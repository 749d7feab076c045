/*
 * Runs a one-click phone-number login through the gateway auth SDK's shared PhoneNumberAuthHelper
 * and turns its callback-driven flow into one suspending Boolean result. tryLogin fetches a scheme
 * secret, installs a TokenResultListener, starts an environment check, and then shows the auth
 * page, either on an SDK code or after a fixed delay. A token from the SDK is exchanged through
 * AuthRepository on the IO dispatcher. Every outcome goes through a single guarded completion that
 * detaches the listener and decrements a shared attempt counter, which warmUpAfterPrivacyConsent
 * reads so it does not replace a live listener.
 */
package com.solmelia.app.auth

import android.app.Activity
import android.content.Context
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.manager.FeatureManager
import com.mobile.auth.gatewayauth.model.TokenRet
import com.solmelia.app.data.repository.AuthRepository
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class OneClickLoginManager(
    private val appContext: Context,
    private val authRepository: AuthRepository
) {
    /**
     * SupervisorJob keeps one failing child, such as the fallback timer or the token exchange,
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Number of login attempts whose listener is currently installed on the shared helper.
    private val activeAttempts = AtomicInteger(0)

    private companion object {
        const val TAG = "OneClickLogin"
        // The SDK takes its timeouts as Int milliseconds, while the fallback delay is a Long so it
        // can be passed to delay().
        const val PRE_LOGIN_TIMEOUT_MS = 8000
        const val LOGIN_TOKEN_TIMEOUT_MS = 8000
        const val ENV_CHECK_FALLBACK_MS = 1500L
    }

    private fun log(message: String) {}

    /**
     * Returns false without touching the SDK when password login is preferred or no usable secret
     * exists. Otherwise it suspends on Main until complete resolves or the caller cancels.
     */
    suspend fun tryLogin(activity: Activity): Boolean {
        if (OneClickLoginNavigation.shouldPreferPasswordLogin()) {
            log("user chose password login, skip one-click")
            return false
        }
        // A fetch failure becomes null through getOrNull, a blank secret becomes null through
        // ifBlank, and either null hits the early return false.
        val schemeSecret = runCatching { authRepository.getOneClickConfig().schemeSecret.orEmpty() }
            .onFailure { log("getOneClickConfig failed: ${it.message}") }
            .getOrNull()?.ifBlank { null }
            ?: run {
                log("scheme_secret empty, skip one-click login")
                return false
            }
        log("tryLogin start")

        // All SDK calls and listener bookkeeping run on the main thread.
        return withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { continuation ->
                val completed = AtomicBoolean(false)
                // Both the 600024 callback and the fallback timer call launchAuthPage, so this
                // flag limits getLoginToken to one call per attempt.
                val authPageLaunched = AtomicBoolean(false)
                val helperRef = Ref.ObjectRef<PhoneNumberAuthHelper?>()
                // Incremented before any callback can fire. The matching decrement in cleanup runs
                // once, because every path to it is gated by completed.
                activeAttempts.incrementAndGet()

                continuation.invokeOnCancellation {
                    if (completed.compareAndSet(false, true)) {
                        cleanup(helperRef)
                    }
                }

                fun complete(success: Boolean) {
                    if (completed.compareAndSet(false, true)) {
                        log("tryLogin finished: success=$success")
                        cleanup(helperRef)
                        // The isActive check avoids resuming a continuation that has already been
                        // cancelled.
                        if (continuation.isActive) continuation.resume(success)
                    }
                }

                // Quits the page and detaches the listener first, then resolves this attempt as
                // false before signalling the navigation layer. cleanup repeats both SDK calls
                // inside runCatching.
                fun switchToPasswordLogin() {
                    runCatching { helperRef.element?.quitLoginPage() }
                    runCatching { helperRef.element?.setAuthListener(null) }
                    complete(false)
                    OneClickLoginNavigation.requestPasswordLogin()
                }

                fun launchAuthPage() {
                    if (!authPageLaunched.compareAndSet(false, true)) return
                    val helper = helperRef.element ?: return
                    log("launchAuthPage")
                    // The configurator receives switchToPasswordLogin as the action it can trigger
                    // from the auth page.
                    OneClickAuthUiConfigurator.apply(appContext, helper) { switchToPasswordLogin() }
                    helper.userControlAuthPageCancel()
                    helper.setAuthPageUseDayLight(true)
                    helper.keepAuthPageLandscapeFullSreen(true)
                    helper.expandAuthPageCheckedScope(true)
                    helper.getLoginToken(activity, LOGIN_TOKEN_TIMEOUT_MS)
                }

                val listener = object : TokenResultListener {
                    override fun onTokenSuccess(json: String?) {
                        val raw = json.orEmpty()
                        // Blank payloads are ignored, and the attempt keeps waiting for another
                        // callback.
                        if (raw.isBlank()) return
                        log("onTokenSuccess: $raw")
                        runCatching {
                            val model = TokenRet.fromJson(raw)
                            // 600024 launches the page, 600000 carries a token to exchange, and
                            // 600001 and any other code leave the attempt waiting.
                            when (model.code) {
                                "600024" -> {
                                    helperRef.element?.accelerateLoginPage(
                                        PRE_LOGIN_TIMEOUT_MS,
                                        object : PreLoginResultListener {
                                            override fun onTokenSuccess(vendor: String?) {
                                                log("accelerateLoginPage success: $vendor")
                                            }

                                            override fun onTokenFailed(vendor: String?, ret: String?) {
                                                log("accelerateLoginPage failed: vendor=$vendor ret=$ret")
                                            }
                                        }
                                    )
                                    launchAuthPage()
                                }
                                "600000" -> {
                                    val token = model.token.orEmpty()
                                    // Because runCatching is inline, this return leaves
                                    // onTokenSuccess and ends the attempt as false.
                                    if (token.isBlank()) return complete(false)
                                    // The exchange runs in the manager's scope, so success means
                                    // oneClickLogin returned without throwing.
                                    scope.launch(Dispatchers.IO) {
                                        val loginResult = runCatching {
                                            authRepository.oneClickLogin(token)
                                        }.onFailure { log("oneClickLogin api failed: ${it.message}") }
                                        // Switches back to Main so the loading indicator and
                                        // completion use the same thread as the other callbacks.
                                        withContext(Dispatchers.Main.immediate) {
                                            runCatching { helperRef.element?.hideLoginLoading() }
                                            complete(loginResult.isSuccess)
                                        }
                                    }
                                }
                                "600001" -> Unit
                                else -> Unit
                            }
                        }.onFailure {
                            log("onTokenSuccess parse failed: ${it.message}")
                            // Any exception from parsing or from the branches ends the attempt as
                            // false.
                            complete(false)
                        }
                    }

                    override fun onTokenFailed(json: String?) {
                        log("onTokenFailed: $json")
                        runCatching { helperRef.element?.hideLoginLoading() }
                        // An unparseable payload yields null, which falls through to
                        // complete(false). Only 700001 is routed to password login.
                        val code = runCatching { TokenRet.fromJson(json.orEmpty()).code }.getOrNull()
                        if (code == "700001") {
                            switchToPasswordLogin()
                        } else {
                            complete(false)
                        }
                    }
                }

                runCatching {
                    // The helper comes from a shared instance registered with this attempt's
                    // listener, and that listener is only detached in cleanup.
                    helperRef.element = PhoneNumberAuthHelper.getInstance(appContext, listener)
                    FeatureManager.getInstance().put("enableReduceNetworkAccess", "true")
                    helperRef.element?.reporter?.setLoggerEnable(false)
                    helperRef.element?.setAuthSDKInfo(schemeSecret)
                    helperRef.element?.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN)
                    // If completion has not happened after 1500 ms, the auth page is shown anyway.
                    // authPageLaunched makes a late 600024 harmless.
                    scope.launch {
                        delay(ENV_CHECK_FALLBACK_MS)
                        if (!completed.get()) {
                            log("env check fallback, launch auth page directly")
                            launchAuthPage()
                        }
                    }
                }.onFailure {
                    log("sdk init failed: ${it.message}")
                    complete(false)
                }
            }
        }
    }

    /**
     * Prepares the helper ahead of a login, fire-and-forget. Failures are swallowed.
     */
    fun warmUpAfterPrivacyConsent() {
        scope.launch {
            runCatching {
                val schemeSecret = authRepository.getOneClickConfig().schemeSecret.orEmpty()
                if (schemeSecret.isBlank()) return@launch
                // Skips when an attempt is active so its listener is not replaced by the no-op one
                // below.
                if (activeAttempts.get() > 0) return@launch
                withContext(Dispatchers.Main.immediate) {
                    val helper = PhoneNumberAuthHelper.getInstance(
                        appContext,
                        object : TokenResultListener {
                            override fun onTokenSuccess(json: String?) = Unit
                            override fun onTokenFailed(json: String?) = Unit
                        }
                    )
                    helper.reporter.setLoggerEnable(false)
                    helper.setAuthSDKInfo(schemeSecret)
                    helper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN)
                }
            }.onFailure { log("warmUp failed: ${it.message}") }
        }
    }

    /**
     * After cancellation, later launches in this scope do not run, including the fallback timer
     * and the token exchange.
     */
    fun release() {
        scope.cancel()
    }

    /**
     * Nulling the reference turns any later helperRef.element?.… call in stale callbacks into a
     * no-op.
     */
    private fun cleanup(helperRef: Ref.ObjectRef<PhoneNumberAuthHelper?>) {
        runCatching { helperRef.element?.quitLoginPage() }
        runCatching { helperRef.element?.setAuthListener(null) }
        helperRef.element = null
        activeAttempts.decrementAndGet()
    }
}
