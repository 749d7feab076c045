package com.solmelia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        compose.waitUntil(15_000) { compose.screenTexts().none { it.startsWith("跳过") } }
        println("== main: " + compose.screenTexts())
        println("== screenshot: " + scenario.screenshot("start-main").absolutePath)
    }
}
