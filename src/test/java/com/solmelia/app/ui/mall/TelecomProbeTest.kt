package com.solmelia.app.ui.mall

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import com.solmelia.app.ui.telecom.BuyTelecomScreen
import com.solmelia.app.ui.telecom.TyManualPurchaseScreen
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class TelecomProbeTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun click(t: String) = compose.onAllNodesWithText(t).onFirst().also { n -> runCatching { n.performScrollTo() } }.performClick()
    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        runCatching { compose.waitUntil(20_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null } }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun buy() {
        runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }
        var done = false
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { BuyTelecomScreen(onBack = {}, onSuccess = { done = true }) } }
        compose.waitForText("子网", 15_000)
        println("== buy: " + compose.screenTexts())
        click("上海二区")
        compose.waitForText("192", 1).let { }
        compose.waitForIdle(); Thread.sleep(500); compose.waitForIdle()
        println("== sh: " + compose.screenTexts())
        click("广州一区")
        Thread.sleep(500); compose.waitForIdle()
        click("统信 UOS 20")
        click("天翼云电脑·进阶型 4核8G")
        compose.waitForIdle()
        println("== sel: " + compose.screenTexts())
        click("云豆支付 ¥69.00")
        compose.waitUntil(20_000) { compose.screenTexts().any { it.contains("开通成功") || it.contains("开通失败") } }
        println("== result: " + compose.screenTexts())
    }

    @Test
    fun manual() {
        runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }
        var done = false
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { TyManualPurchaseScreen(onBack = {}, onNavigateToTianyiCloud = { done = true }) } }
        compose.waitForText("操作系统", 15_000)
        println("== manual: " + compose.screenTexts())
        click("季付 ¥249.00")
        click("上海资源池")
        click("Ubuntu 22.04")
        click("+")
        click("云豆支付")
        compose.waitForIdle()
        println("== sel: " + compose.screenTexts())
        println("== pay: " + toastAfter { click("立即支付 ¥249.00") } + " done=" + done)
        println("== bal: " + runBlocking { ServiceLocator.userRepository.getUserInfo().balance })
    }
}
