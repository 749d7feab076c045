package com.solmelia.app.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.awaitAnswers
import com.solmelia.app.testing.TestBackend
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import com.solmelia.app.wechat.WechatAuthManager
import com.solmelia.app.wxapi.WXEntryActivity
import com.solmelia.app.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.State
import stubs.backend.obj
import stubs.backend.str
import java.time.Duration

/**
 * Vendor SDK jobs from the program's start: one-click login, WeChat login, WeChat/Alipay pay and the
 * customer-service mini program, each reaching the vendor SDK. WeChat is not installed here; where a
 * test needs WeChat's answer, [installWechat] makes the real OpenSDK see an installed WeChat and
 * [wechatAnswers] sends its reply the way WeChat does. The OpenSDK's classes carry no stack-map
 * frames (dex needs none), so they are instrumented to pass the JVM's verifier.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi", instrumentedPackages = ["com.tencent.mm.opensdk"])
abstract class SdkJobBase(agreed: Boolean = true) {
    private val env = AppEnvRule(agreed)
    protected val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    protected val st: State
        get() = TestBackend.stub.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(TestBackend.stub) as State

    protected fun texts() = compose.screenTexts()

    protected fun until(cond: () -> Boolean) = try {
        compose.waitUntil(SLOW) { compose.waitForIdle(); cond() }
    } catch (e: Throwable) {
        println("== screen: " + texts() + " toast: " + ShadowToast.getTextOfLatestToast())
        throw e
    }

    /** Taps [text] once the app's answers are in and it shows. */
    protected fun click(text: String) {
        compose.awaitAnswers(SLOW)
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The toast that [action] leads to. */
    protected fun toastOf(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        until { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Starts the app (signed in as the seeded user, as the login screen does) and opens 我的. */
    protected fun start(login: Boolean) {
        if (login) runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }
        launchMain()
        compose.waitForText("我的", SLOW)
        until { texts().none { it.startsWith("跳过") } }
        click("我的")
        compose.waitForText(if (login) "退出登录" else "欢迎登录", SLOW)
    }

    /** Waits for the next request the OpenSDK hands to WeChat (an activity start into its package). */
    protected fun wechatRequest(): Intent {
        var found: Intent? = null
        until {
            found = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.component?.packageName == WX }
            found != null
        }
        return found!!
    }
}

class OneClickLoginJobTest : SdkJobBase(agreed = false) {
    @Test
    fun warmedUpAfterConsentThenUnavailableEntryLeavesPasswordLogin() {
        st.site.obj("one_click_config")["scheme_secret"] = "scheme-secret-1"
        launchMain()
        click("同意并使用")
        // AppSdkInitializer's warm-up hands the scheme secret from auth/one-click-config to the SDK.
        until { helperField("authSDKInfo") == "scheme-secret-1" }

        until { texts().none { it.startsWith("跳过") } }
        click("我的")
        compose.waitForText("欢迎登录", SLOW)
        compose.onNode(isToggleable()).performClick()
        ShadowToast.reset()
        click("本机号码一键登录")
        // The SDK reports no carrier network: the attempt ends (its cleanup drops the listener) with
        // false, quietly, on the password form; only code 700001 would hide the entry.
        until { helperField("authListener") == null && "本机号码一键登录" in texts() }
        compose.waitForIdle()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(ServiceLocator.session.isLoggedIn)
        assertTrue(texts().containsAll(listOf("欢迎登录", "登录", "微信登录")))
    }

    private fun helperField(name: String): Any? {
        val helper = PhoneNumberAuthHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)
            ?: return "none"
        return helper.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(helper)
    }
}

class WechatLoginJobTest : SdkJobBase() {
    @Test
    fun wechatNotInstalledSaysSo() {
        start(login = false)
        compose.awaitAnswers()
        // auth/one-click-config has no scheme secret in the seed, so there is no one-click entry.
        assertFalse("本机号码一键登录" in texts())
        compose.onNode(isToggleable()).performClick()
        assertEquals("请先安装微信", toastOf { click("微信登录") })
        assertFalse(ServiceLocator.session.isLoggedIn)
    }

    @Test
    fun wechatAnswersCancelDenyThenCodeThatServerSaysIsNotBound() {
        installWechat()
        start(login = false)
        compose.onNode(isToggleable()).performClick()

        fun answer(resp: SendAuth.Resp) {
            click("微信登录")
            val req = wechatRequest()
            assertEquals("weixin://sendreq?appid=$WX_APP_ID", req.getStringExtra("_mmessage_content"))
            assertEquals("snsapi_userinfo", req.getStringExtra("_wxapi_sendauth_req_scope"))
            wechatAnswers(resp, WXEntryActivity::class.java)
        }
        ShadowToast.reset()
        answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        until { "微信登录" in texts() }
        compose.waitForIdle()
        assertNull(ShadowToast.getTextOfLatestToast())

        assertEquals("微信授权被拒绝", toastOf { answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED }) })

        answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-1"; state = "ydnzj_wx_login" })
        // auth/wx-app-login answers code 2 (not bound): its message shows in the bind prompt.
        compose.waitForText("微信未绑定", SLOW)
        assertTrue("该微信尚未绑定账号，请先使用手机号登录" in texts())
        assertEquals("请使用手机号密码登录，登录后再绑定微信", toastOf { click("账号密码登录") })
        assertFalse(ServiceLocator.session.isLoggedIn)
    }
}

class AppPayJobTest : SdkJobBase() {
    private fun openRecharge() {
        start(login = true)
        click("充值云豆")
        click("50.00币")
    }

    private fun assertOrdersUnpaid(channels: List<String>) {
        assertEquals(channels, st.rechargeOrders.map { it.str("pay_channel") })
        assertTrue(st.rechargeOrders.all { it.str("status") == "unpaid" })
        assertFalse("充值成功" in texts())
    }

    @Test
    fun wechatNotInstalledAndAlipayFailureLeaveOrdersUnpaid() {
        openRecharge()
        assertEquals("请先安装微信", toastOf { click("立即充值") })
        click("支付宝支付")
        // The Alipay SDK answers "duplicate request" within 3 s of boot; a phone has been on longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // It answers from the order string; with no Alipay app and no gateway the payment fails.
        val alipay = toastOf { click("立即充值") }
        println("== alipay answered: $alipay")
        assertFalse(alipay in listOf("已取消支付宝支付", "充值成功"))
        assertOrdersUnpaid(listOf("wechat_app", "alipay_app"))
    }

    @Test
    fun wechatGetsServerPayParamsAndCancelOrFailureLeaveOrdersUnpaid() {
        installWechat()
        openRecharge()
        fun payAndAnswer(errCode: Int): String = toastOf {
            click("立即充值")
            val req = wechatRequest()
            val params = st.rechargeOrders.last().obj("pay_params")
            assertEquals(
                listOf("appid", "partnerid", "prepayid", "noncestr", "timestamp", "sign").map { params.str(it) },
                listOf("appid", "partnerid", "prepayid", "noncestr", "timestamp", "sign").map { req.getStringExtra("_wxapi_payreq_$it") },
            )
            wechatAnswers(PayResp().apply { this.errCode = errCode; prepayId = params.str("prepayid") }, WXPayEntryActivity::class.java)
        }
        assertEquals("已取消微信支付", payAndAnswer(BaseResp.ErrCode.ERR_USER_CANCEL))
        assertEquals("微信支付未完成", payAndAnswer(BaseResp.ErrCode.ERR_COMM))
        assertOrdersUnpaid(listOf("wechat_app", "wechat_app"))
    }
}

class OnlineServiceJobTest : SdkJobBase() {
    @Test
    fun onlineServiceOpensMiniProgramThroughWechat() {
        start(login = true)
        click("联系客服")
        assertEquals("请先安装微信", toastOf { click("在线客服") })

        installWechat()
        ShadowToast.reset()
        click("在线客服")
        until { "launchWXMiniprogram" in wechatQueries }
        // The app id from system/wx-app-config, then the mini program's user name and page.
        assertEquals(
            listOf(WX_APP_ID, WechatAuthManager.CUSTOMER_SERVICE_USER_NAME, WechatAuthManager.CUSTOMER_SERVICE_PATH),
            wechatQueries.getValue("launchWXMiniprogram").take(3),
        )
        compose.waitForIdle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}

private const val SLOW = 60_000L
private const val WX = "com.tencent.mm"
private const val WX_APP_ID = "wx0000000000000000"

/** The certificate the OpenSDK checks an installed WeChat against (WXApiImplComm.validateAppSignature). */
private const val WX_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"

/** What the OpenSDK asked WeChat's provider: the URI's last segment to the selection arguments. */
private val wechatQueries = HashMap<String, List<String?>>()

private class WechatProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        null.also { wechatQueries[uri.lastPathSegment.orEmpty()] = args?.toList().orEmpty() }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** WeChat as the OpenSDK sees it once installed: its package and certificate, launcher, meta-data and provider. */
private fun installWechat() {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = WX
        signatures = arrayOf(Signature(WX_CERT))
        applicationInfo = ApplicationInfo().apply {
            packageName = WX
            metaData = Bundle().apply {
                putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000)
                putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "$WX.plugin.wallet_index.ui.OrderHandlerUI")
            }
        }
    })
    val launcher = ComponentName(WX, "$WX.ui.LauncherUI")
    pm.addActivityIfNotPresent(launcher)
    pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    Robolectric.buildContentProvider(WechatProvider::class.java).create("$WX.sdk.comm.provider")
}

/** WeChat's reply as WeChat sends it (MMessageActV2 from its package, with its token) to the app's entry activity. */
private fun wechatAnswers(resp: BaseResp, entry: Class<out Activity>) {
    val app = RuntimeEnvironment.getApplication()
    val wechat = object : ContextWrapper(app) {
        override fun getPackageName() = WX
    }
    MMessageActV2.send(wechat, MMessageActV2.Args().apply {
        targetPkgName = app.packageName
        targetClassName = entry.name
        content = "weixin://sendresp?appid=$WX_APP_ID"
        token = "$WX.openapi.token"
        bundle = Bundle().also { resp.toBundle(it) }
    })
    val intent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "$WX.openapi.token")
    Robolectric.buildActivity(entry, intent).create()
}
