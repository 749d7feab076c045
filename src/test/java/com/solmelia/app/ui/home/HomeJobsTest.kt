/*
 * Drives the Home tab from launch: the splash, the site popup, the check-in prompt, the navigation
 * icons, the article categories, the promo area and the free-trial entry. `@Before` uses
 * reflection to reset the process-wide popup session, and each test starts the app with or without
 * a prior login. Results are read from screen texts, Robolectric toasts, shared preferences, the
 * WebView's last URL or HTML load, and the backend's state. Taps go through `click` and
 * `tapDescribed`, which first wait for the app's pending answers.
 */
package com.solmelia.app.ui.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solmelia.app.MainActivity
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.TestBackend
import com.solmelia.app.testing.awaitAnswers
import com.solmelia.app.testing.awaitUsable
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.backend.list
import stubs.backend.long
import stubs.backend.State
import java.time.LocalDate
import java.time.ZoneId

/** Home tab jobs from the program's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class HomeJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /** The splash / popup queue is kept per process; each test starts as a fresh process would. */
    @Before
    fun resetHomePopupSession() {
        // `HomePopupSession` is a Kotlin object; its single instance is read from the static
        // `INSTANCE` field.
        val c = Class.forName("com.solmelia.app.ui.home.HomePopupSession")
        val o = c.getField("INSTANCE").get(null)
        c.getMethod("setSplashShown", Boolean::class.java).invoke(o, false)
        // Kotlin properties are reached through their generated getters; each returns a
        // MutableState that is written directly.
        for (name in listOf("getCheckinDismissed", "getPopupQueue", "getVisiblePopup")) {
            @Suppress("UNCHECKED_CAST")
            (c.getMethod(name).invoke(o) as MutableState<Any?>).value = if (name == "getCheckinDismissed") false else null
        }
    }

    private val backendState: State
        get() = TestBackend.stub.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(TestBackend.stub) as State
    /**
     * A getter that returns a lookup function, so each test reads a named preferences file from
     * the application context with mode 0 (private).
     */
    private val prefs get() = { name: String -> ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(name, 0) }
    /**
     * Matches clickable nodes with no Text property; the tests expect 3 of them, the icon-only
     * navigation entries.
     */
    private val navIcons = hasClickAction() and SemanticsMatcher("no text") { it.config.getOrNull(SemanticsProperties.Text) == null }
    /**
     * Uses the device's default zone, the same clock the app uses when it records a popup or a
     * skip.
     */
    private val today get() = LocalDate.now().toString()

    private fun login() = runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }

    private fun loginOnScreen() {
        compose.waitForText("欢迎登录")
        compose.onNodeWithText("请输入手机号").performTextInput("13800000000")
        compose.onNodeWithText("请输入密码").performTextInput("Passw0rd!")
        // The only toggleable node is the agreement checkbox; login is attempted only after it is
        // checked.
        compose.onNode(isToggleable()).performClick()
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
    }

    /** Launches and lets the splash count down. */
    private fun startHome(): ActivityScenario<MainActivity> = launchMain().also {
        // Waits for the countdown label to appear and then to go, so the splash has both shown and
        // closed.
        compose.waitForText("跳过")
        compose.waitUntil(30_000) { compose.screenTexts().none { it.startsWith("跳过") } }
    }

    /** Taps [text] once the app's answers are in and it can be used. */
    private fun click(text: String) {
        // `awaitUsable` waits for the app's answers and for the text to be usable; the first
        // enabled match is then clicked.
        compose.awaitUsable(text)
        compose.onAllNodes(hasText(text) and isEnabled()).onFirst().performClick()
    }
    private fun closePopup() = tapDescribed("关闭")
    private fun tapDescribed(description: String) {
        compose.awaitAnswers()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }
    /**
     * Uses the merged tree, so text inside a merged card still counts as shown.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun ActivityScenario<MainActivity>.webView(): WebView? {
        var found: WebView? = null
        fun walk(v: View) {
            if (v is WebView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        onActivity { walk(it.window.decorView) }
        return found
    }

    private fun ActivityScenario<MainActivity>.awaitWebUrl(): String {
        // `lastLoadedUrl` is set only by `loadUrl`, so this waits for a page loaded by URL and not
        // by HTML data.
        compose.waitUntil(30_000) { webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        return shadowOf(webView()).lastLoadedUrl
    }

    @Test
    fun homeLoadsSplashPopupNavigationsCategoriesAndArticles() {
        startHome()
        // The app's daily popup shows and is recorded for today; the mini-program one never shows.
        compose.waitForText("新用户专享")
        assertTrue(gone("小程序活动"))
        // The daily popup with id 1 stores today's date under `popup_last_show_1` as soon as it
        // shows.
        assertEquals(today, prefs(SITE_POPUP_PREFS).getString("popup_last_show_1", null))
        closePopup()
        compose.awaitAnswers()
        // Three icon-only navigation entries; categories highest sort_order first; all articles.
        assertEquals(3, compose.onAllNodes(navIcons).fetchSemanticsNodes().size)
        val texts = compose.screenTexts()
        // "优惠活动" must have an index from 0 up to, but not including, the index of "平台动态": it is on
        // screen and comes first.
        assertTrue(texts.indexOf("优惠活动") in 0 until texts.indexOf("平台动态"))
        assertTrue(texts.containsAll(listOf("春季上云节：年付云电脑立省 80 元", "云手机支持 60 帧")))
        click("平台动态")
        // After "平台动态" is picked, the 新用户 article is hidden and the machine-room article stays.
        compose.waitUntil(30_000) { gone("新用户首单立减 10 元") && !gone("华南一区自营机房上线") }
        // Pull to refresh keeps the selected category's articles.
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        compose.awaitAnswers()
        // After a refresh the same filter still holds, so the refresh keeps the chosen category.
        assertTrue(gone("新用户首单立减 10 元") && !gone("华南一区自营机房上线"))
    }

    @Test
    fun articleOpensDetail() {
        val scenario = startHome()
        closePopup()
        click("华南一区自营机房上线")
        compose.waitForText("活动详情")
        compose.waitUntil(30_000) { scenario.webView()?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        // The article page is loaded as HTML data, so its body is checked for text from the
        // article.
        assertTrue(shadowOf(scenario.webView()).lastLoadDataWithBaseURL.data.contains("延迟更低"))
    }

    @Test
    fun navigationEntryOpensActivityPageWithTicket() {
        login()
        val scenario = startHome()
        // Logged in, the check-in prompt comes before the popup; "not today" is kept per user.
        click("今日不再提示")
        assertEquals(today, prefs("checkin_popup").getString("skip_10001", null))
        closePopup()
        compose.waitUntil(30_000) { compose.onAllNodes(navIcons).fetchSemanticsNodes().size == 3 }
        // The third icon-only entry opens its activity page through `loadUrl`.
        compose.onAllNodes(navIcons)[2].performClick()
        val url = scenario.awaitWebUrl()
        // The URL must carry a ticket, the user id, `from=app` and a `navTop` value at its end.
        assertTrue(url, Regex("/h5/promo/spring\\?ticket=\\w+&uid=10001&from=app&navTop=\\d+$").containsMatchIn(url))
    }

    @Test
    fun popupLinkAsksLoginThenOpensActivityPage() {
        val scenario = startHome()
        // The popup image is found by its content description. With no session it gives "请先登录" and
        // the login screen, and after login the same target opens.
        tapDescribed("新用户专享")
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        loginOnScreen()
        val url = scenario.awaitWebUrl()
        assertTrue(url, url.contains("/h5/newcomer?ticket=") && url.contains("uid=10001"))
    }

    @Test
    fun checkinOpensPageFromInfoUrl() {
        login()
        val scenario = startHome()
        compose.waitForText("今天还没有签到，快去签到吧")
        click("去签到")
        val url = scenario.awaitWebUrl()
        assertTrue(url, url.contains("/h5/checkin?ticket=") && url.contains("uid=10001"))
    }

    @Test
    fun checkinDoneTodayShowsNoPrompt() {
        login()
        // Setting today's date in Asia/Shanghai as the user's last check-in day keeps the "每日签到"
        // prompt from showing.
        backendState.users.first { it.long("id") == 10001L }["last_checkin_day"] = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        startHome()
        closePopup()
        compose.awaitAnswers()
        assertTrue(gone("每日签到"))
    }

    @Test
    fun promoGroupsAndProductLeadToOrder() {
        login()
        startHome()
        click("今日不再提示")
        closePopup()
        click("活动专区")
        compose.waitForText("移动云电脑·办公版")
        // Group tabs from the mall groups; the first group's products show until another is chosen.
        assertTrue(gone("云手机·畅玩版"))
        click("云手机")
        compose.waitForText("云手机·畅玩版")
        assertTrue(gone("4核8G 办公首选，开机即用"))
        click("立即购买")
        compose.waitForText("确认订单")
        compose.waitForText("云手机·畅玩版")
    }

    @Test
    fun freeTrialNeedsLoginThenStartsRemoteDesktop() {
        val scenario = startHome()
        closePopup()
        click("免费试用")
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        loginOnScreen()
        compose.waitForText("体验机 B（华东一区）")
        compose.awaitAnswers()
        // Starts the first trial machine listed; the button label "试用" can show several times.
        compose.onAllNodesWithText("试用")[0].performClick()
        // The "connecting" overlay animates without end: drive the main looper until the remote page loads.
        val deadline = System.currentTimeMillis() + 30_000
        while (scenario.webView()?.let { shadowOf(it).lastLoadDataWithBaseURL } == null) {
            assertTrue("remote desktop did not open", System.currentTimeMillis() < deadline)
            // Runs the main looper's pending tasks and steps the Compose clock one frame, since
            // the endless animation would keep `waitUntil` from ever going idle.
            ShadowLooper.idleMainLooper()
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(20)
        }
        // Starting the trial marks the first machine as held by user 10001 on the server.
        assertEquals(10001L, backendState.freeTrial.list("machines").first().long("_holder"))
        val page = shadowOf(scenario.webView()).lastLoadDataWithBaseURL
        assertTrue(page.baseUrl.contains("ty-self-remote"))
        // The remote page is the TY self-remote bootstrap; the trial machine's id and the user id
        // are built into its HTML.
        assertTrue(page.data.contains("trial-bj-001") && page.data.contains("'userId', \"10001\""))
    }
}
