package com.solmelia.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.screenshot
import com.solmelia.app.testing.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The program's start, as the launcher runs it: the privacy consent, agree, the splash, then the
 * main screen with its five tabs. Also the README's start command: it prints the texts on screen
 * and saves target/screenshots/start-*.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class StartTest {
    private val env = AppEnvRule(agreed = false)
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun consentThenSplashThenMainTabs() {
        val scenario = launchMain()
        compose.waitForText("同意并使用")
        println("== consent: " + compose.screenTexts())
        compose.onNodeWithText("同意并使用").performClick()
        assertTrue(ServiceLocator.privacyConsentStore.hasAgreed())

        compose.waitForText("我的")
        for (tab in listOf("首页", "云电脑", "屏幕墙", "购买", "我的")) compose.waitForText(tab)
        // The site's splash ad on the home tab counts down, then the home content shows.
        compose.waitUntil(30_000) { compose.screenTexts().none { it.startsWith("跳过") } }
        println("== main: " + compose.screenTexts())
        println("== screenshot: " + scenario.screenshot("start-main").absolutePath)
    }
}

/**
 * With the README's start command, after the start: the seeded user logs in on the login screen and
 * each tab shows that user's data (printed, and saved as target/screenshots/tour-*.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class SeededUserTourTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun seededUserLogsInAndSeesOwnDataOnEachTab() {
        val scenario = launchMain()
        compose.waitForText("我的")
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("欢迎登录", 60_000)
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("13800000000")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Passw0rd!")
        compose.onNode(isToggleable()).performClick()
        compose.onNode(hasClickAction() and hasText("登录")).performClick()
        compose.waitUntil(60_000) { ShadowLooper.idleMainLooper(); ServiceLocator.session.isLoggedIn }
        compose.waitForText("我的")

        // Each tab and a piece of the seeded user's own data that it shows.
        for ((tab, shows) in listOf("我的" to "268.50", "云电脑" to "办公主机", "屏幕墙" to "屏幕墙", "购买" to "移动云电脑·办公版", "首页" to "免费试用")) {
            compose.onNodeWithText(tab).performClick()
            compose.waitForText(shows, 30_000)
            compose.waitForIdle()
            println("== $tab: " + compose.screenTexts())
            println("== screenshot: " + scenario.screenshot("tour-$tab").absolutePath)
        }
    }
}
