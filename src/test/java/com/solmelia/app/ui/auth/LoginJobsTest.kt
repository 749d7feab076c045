package com.solmelia.app.ui.auth

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solmelia.app.auth.AgreementProtocolActivity
import com.solmelia.app.auth.OneClickAgreementUrls
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.awaitAnswers
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sign-in jobs (password login, sign-up, password reset, agreements), from the program's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class LoginJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun loginWithMobileAndEncryptedPassword_wrongPasswordShowsServerMessage() {
        openLogin()
        compose.fill(0, "13800000000")
        compose.fill(1, "wrong-pass")
        compose.onNode(isToggleable()).performClick()
        compose.clickButton("登录")
        compose.waitForToast("手机号或密码错误")
        assertFalse(ServiceLocator.session.isLoggedIn)

        // The stand-in decrypts with its private key, so a login only passes when the app
        // encrypted the password with the key from auth/public-key.
        compose.fill(1, "Passw0rd!")
        compose.clickButton("登录")
        compose.waitFor { ServiceLocator.session.isLoggedIn }
        assertEquals("10001", ServiceLocator.session.userId)
        // Login closes onto the main screen, and the profile tab now opens as logged in.
        compose.waitForText("我的", SLOW)
        compose.clickButton("我的")
        compose.waitForText("退出登录", SLOW)
    }

    @Test
    fun emptyMobileOrUncheckedAgreementShowsCodeMessageAndSendsNothing() {
        openLogin()
        compose.fill(0, "13800000000")
        compose.fill(1, "Passw0rd!")
        compose.clickButton("登录")
        assertNoRequest("请阅读并同意用户协议、隐私协议和免责协议")

        compose.onNode(isToggleable()).performClick()
        compose.fill(0, "")
        compose.clickButton("登录")
        assertNoRequest("请输入手机号")
    }

    @Test
    fun registerWithSmsCode() {
        openLogin()
        compose.clickButton("立即注册")
        compose.waitForText("用户注册")
        compose.fill(0, NEW_MOBILE)
        compose.clickButton("获取验证码")
        compose.waitForToast("验证码已发送")
        // The send link turns into the seconds left.
        compose.waitUntil(SLOW) { compose.screenTexts().any { Regex("\\d+s").matches(it) } }
        compose.fill(1, env.backend.lastSmsCode(NEW_MOBILE)!!)
        compose.fill(2, "NewPass1")
        compose.fill(3, "NewPass1")
        compose.onNode(isToggleable()).performClick()
        compose.clickButton("注册")
        compose.waitForToast("注册成功，请登录")
        // Back on login, the new account logs in.
        compose.waitForText("欢迎登录", SLOW)
        compose.logIn(NEW_MOBILE, "NewPass1")
    }

    @Test
    fun registerShowsServerAndFormMessages() {
        openLogin()
        compose.clickButton("立即注册")
        compose.waitForText("用户注册")
        compose.fill(0, "13800000000")
        compose.clickButton("获取验证码")
        compose.waitForToast("该手机号已注册，请直接登录")
        compose.onNode(hasClickAction() and hasText("获取验证码")).assertExists()

        compose.fill(0, NEW_MOBILE)
        compose.clickButton("获取验证码")
        compose.waitForToast("验证码已发送")
        val wrong = env.backend.lastSmsCode(NEW_MOBILE)!!.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        compose.fill(1, wrong)
        compose.fill(2, "NewPass1")
        compose.fill(3, "NewPass2")
        compose.onNode(isToggleable()).performClick()
        compose.clickButton("注册")
        assertNoRequest("两次输入的密码不一致", "注册中...")
        compose.fill(3, "NewPass1")
        compose.clickButton("注册")
        compose.waitForToast("验证码错误")
    }

    @Test
    fun resetPasswordWithSmsCodeThenLogInWithTheNewOne() {
        openLogin()
        compose.clickButton("忘记密码？")
        compose.waitForText("找回密码")
        compose.fill(0, "13900000000")
        compose.clickButton("获取验证码")
        compose.waitForToast("验证码已发送")
        compose.fill(1, env.backend.lastSmsCode("13900000000")!!)
        compose.fill(2, "Fresh2024")
        compose.fill(3, "Fresh2024")
        compose.clickButton("重置密码")
        compose.waitForToast("密码重置成功")
        compose.waitForText("欢迎登录", SLOW)
        compose.logIn("13900000000", "Fresh2024")
        assertEquals("10002", ServiceLocator.session.userId)
    }

    @Test
    fun readAgreementFromLoginAndThroughProtocolActivity() {
        openLogin()
        // The agreement names are links inside the text; the first one is the user agreement.
        compose.onNode(hasText("我已阅读并同意", substring = true), useUnmergedTree = true)
            .onChildren().filter(hasClickAction())[0].performClick()
        compose.waitForText("我知道了", SLOW)
        compose.waitFor { viewTexts(ShadowDialog.getLatestDialog().window!!.decorView).any { "欢迎使用本平台云电脑服务" in it } }
        assertTrue("用户协议" in compose.screenTexts())
        compose.clickButton("我知道了")

        // The one-click SDK's page opens agreements by the protocol action with url and name.
        val intent = Intent(OneClickAgreementUrls.PROTOCOL_ACTION)
            .setPackage(ApplicationProvider.getApplicationContext<Context>().packageName)
            .putExtra("url", OneClickAgreementUrls.PRIVACY)
            .putExtra("name", "《隐私协议》")
        val scenario = ActivityScenario.launch<AgreementProtocolActivity>(intent)
        compose.waitForText("《隐私协议》")
        compose.waitFor {
            var texts = emptyList<String>()
            scenario.onActivity { texts = viewTexts(it.window.decorView) }
            texts.any { "我们仅为提供服务所必需" in it }
        }
    }

    /** The code's message is the last toast; the button never showed its sending label. */
    private fun assertNoRequest(message: String, sendingLabel: String = "登录中...") {
        compose.waitForIdle()
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        assertTrue(compose.screenTexts().none { it == sendingLabel })
        assertFalse(ServiceLocator.session.isLoggedIn)
    }

    private fun openLogin() {
        launchMain()
        compose.waitForText("我的")
        compose.clickButton("我的")
        // A logged-out user who opens the profile tab is sent to login.
        compose.waitForText("欢迎登录", SLOW)
    }
}

private const val NEW_MOBILE = "13700000001"

internal fun viewTexts(root: View): List<String> = when (root) {
    is TextView -> listOf(root.text.toString())
    is ViewGroup -> (0 until root.childCount).flatMap { viewTexts(root.getChildAt(it)) }
    else -> emptyList()
}

internal fun ComposeTestRule.fill(index: Int, text: String) =
    onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

/** Fills the login form, ticks the agreement and logs in. */
internal fun ComposeTestRule.logIn(mobile: String, password: String) {
    fill(0, mobile)
    fill(1, password)
    onNode(isToggleable()).performClick()
    clickButton("登录")
    waitFor { ServiceLocator.session.isLoggedIn }
}

/** Taps the button with [text] once the app's answers are in and it can be used. */
internal fun ComposeTestRule.clickButton(text: String) {
    val button = hasClickAction() and hasText(text)
    awaitAnswers()
    waitUntil(SLOW) { onAllNodes(button and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNode(button).performClick()
}

/** Generous: on a busy machine the app's first answers from the stand-in can take long. */
internal const val SLOW = 60_000L

/** Waits for an app state no screen text shows; reading the tree lets the UI settle and answers arrive. */
internal fun ComposeTestRule.waitFor(condition: () -> Boolean) =
    waitUntil(SLOW) { onAllNodes(isRoot()).fetchSemanticsNodes(); condition() }

/** Waits until a toast with [text] has shown in this test (later toasts may follow it). */
internal fun ComposeTestRule.waitForToast(text: String) = waitFor { ShadowToast.showedToast(text) }
