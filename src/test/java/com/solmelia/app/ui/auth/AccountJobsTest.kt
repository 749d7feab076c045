/*
 * Drives account flows end to end under Robolectric: each test starts MainActivity against the
 * backend stub and checks the screen texts, toasts, WebView URLs or stub state that follow. The
 * rule chain runs AppEnvRule before the compose rule, so every test begins with a reset stub, a
 * cleared session and consent given. Logged-in tests call loggedInAs before any launch, so the app
 * starts with a session already stored. The waiting and tapping helpers (clickButton, logIn, fill,
 * waitFor, waitForToast, SLOW) are internal to this package and defined in LoginJobsTest.
 */
package com.solmelia.app.ui.auth

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.awaitAnswers
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A sentence of the seed's account-cancel notice. */
private const val NOTICE = "注销申请提交后有 7 天冷静期"

/** Account jobs: login return and expiry, real-name gate, account cancel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class AccountJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    /**
     * The outer rule wraps the compose rule, so the stub reset and session clear finish before the
     * compose rule starts and before any test launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun routeThatNeedsLoginSendsToLoginAndBackAfterIt() {
        launchMain()
        compose.waitForText("免费试用", SLOW)
        // The site's splash ad covers the home tab until its countdown ends.
        compose.waitUntil(SLOW) { compose.screenTexts().none { it.startsWith("跳过") } }
        compose.clickButton("免费试用")
        compose.waitForText("欢迎登录", SLOW)
        compose.logIn("13800000000", "Passw0rd!")
        compose.waitForText("可试用云电脑", SLOW)
    }

    @Test
    fun activityLinkAskedBeforeLoginOpensAfterIt() {
        val scenario = launchMain()
        val popup = hasContentDescription("新用户专享")
        compose.waitUntil(SLOW) { compose.onAllNodes(popup).fetchSemanticsNodes().isNotEmpty() }
        // Runs the node's click action directly instead of a touch gesture on its bounds.
        compose.onNode(popup).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("欢迎登录", SLOW)
        compose.logIn("13800000000", "Passw0rd!")
        // The link comes back to the home tab, which trades it for a launch ticket and opens it.
        compose.waitFor {
            var url: String? = null
            // The first WebView whose shadow has loaded a URL supplies it; url stays null when
            // none has, and orEmpty turns that into a false result so waitFor keeps polling.
            scenario.onActivity { a -> url = webViews(a.window.decorView).firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl } }
            url.orEmpty().let { "/h5/newcomer" in it && "ticket=" in it }
        }
    }

    @Test
    fun sessionTheServerNoLongerKnowsReturnsToLoggedOutAndLoginReturnsToThePage() {
        loggedInAs("13800000000", "Passw0rd!")
        openAbout()
        compose.awaitAnswers()
        // The app still holds its old token, so the next call, made by the 注销账号 tap, is the one
        // the stub refuses.
        env.backend.reset() // the server forgets every token it issued
        compose.clickButton("注销账号")
        compose.waitForToast("登录已过期，请重新登录")
        compose.waitForText("欢迎登录", SLOW)
        assertFalse(ServiceLocator.session.state.value.loggedIn)
        // Logging in again closes login onto the page that asked for it.
        compose.logIn("13800000000", "Passw0rd!")
        compose.waitForText(NOTICE, SLOW)
    }

    @Test
    fun realnameFromGatedRouteThenRouteOpens() {
        loggedInAs("13900000000", "Test1234")
        openRealnameForm()
        compose.fill(0, "张三")
        compose.fill(1, idCard("11010519491231002"))
        compose.clickButton("确认")
        compose.waitForToast("实名认证成功")
        compose.waitForText("移动云手机", SLOW)
        // The user info is fetched again from the stub; comparing with true keeps a null flag from
        // counting as verified.
        assertTrue(runBlocking { ServiceLocator.userRepository.getUserInfo() }.realnameVerified == true)
    }

    @Test
    fun realnameFormShowsFormatErrorLocallyAndServerRejection() {
        loggedInAs("13900000000", "Test1234")
        openRealnameForm()
        compose.fill(0, "张三")
        compose.fill(1, "1101051949")
        compose.clickButton("确认")
        compose.waitForText("身份证号格式不正确（需18位，末位可为X）")
        val good = idCard("11010519491231002")
        // idCard gives base17 plus its check digit; for this base the weighted sum is 167, and 167
        // % 11 = 2 picks 'X', which is not '0', so the last character becomes '0' and the number
        // keeps its 18-character form with a wrong check digit.
        compose.fill(1, good.dropLast(1) + (if (good.last() == '0') '1' else '0'))
        compose.clickButton("确认")
        compose.waitForText("身份证号码无效", SLOW)
    }

    @Test
    fun accountCancelNoticeStatusApplyAndPending() {
        loggedInAs("13800000000", "Passw0rd!")
        val first = openAbout()
        compose.clickButton("注销账号")
        compose.waitForText(NOTICE, SLOW)
        // Waiting for the answers first makes the missing pending text mean no request exists, not
        // that the status has not arrived yet.
        compose.awaitAnswers()
        assertTrue(compose.screenTexts().none { it == "注销申请处理中" })
        compose.clickButton("确认注销账号")
        compose.clickButton("确认注销")
        compose.waitForToast("注销申请已提交")
        compose.waitForText("注销申请处理中", SLOW)
        compose.waitForText("距离正式注销还剩 7 天")
        assertTrue(compose.screenTexts().none { it == "确认注销账号" })
        // Closing the first scenario makes the next launch a fresh start instead of returning to
        // the page already open.
        first.close()

        // While the request is pending, the next start opens this page.
        launchMain()
        compose.waitForText("注销申请处理中", SLOW)
    }

    /**
     * Returns the scenario so a test can close it and launch again.
     */
    private fun openAbout() = launchMain().also {
        compose.waitForText("我的", SLOW)
        compose.clickButton("我的")
        compose.waitForText("关于我们", SLOW)
        compose.clickButton("关于我们")
        compose.waitForText("注销账号", SLOW)
    }

    private fun openRealnameForm() {
        launchMain()
        compose.waitForText("我的", SLOW)
        compose.clickButton("我的")
        compose.waitForText("云账号管理", SLOW)
        compose.clickButton("云账号管理")
        compose.waitForText("根据相关规定，购买云电脑前需完成实名认证", SLOW)
        compose.clickButton("前往实名认证")
        compose.waitForText("选择认证类型", SLOW)
        compose.clickButton("个人认证")
        compose.waitForText("身份证号")
    }

    /** Logs in through the app's own repository before the start (the login screen is LoginJobsTest's). */
    private fun loggedInAs(mobile: String, password: String) =
        runBlocking { ServiceLocator.authRepository.login(mobile, password) }

    /**
     * Depth-first and in child order; a WebView is matched before the ViewGroup case, so its
     * children are not searched.
     */
    private fun webViews(root: View): List<WebView> = when (root) {
        is WebView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { webViews(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** [base17] with its GB 11643 check digit. */
    private fun idCard(base17: String): String {
        // The 17 weights line up one per digit of base17; the sum mod 11 indexes into the
        // check-character string.
        val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        return base17 + "10X98765432"[base17.indices.sumOf { (base17[it] - '0') * w[it] } % 11]
    }
}
