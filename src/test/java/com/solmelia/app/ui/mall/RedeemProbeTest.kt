package com.solmelia.app.ui.mall

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.TestBackend
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.State
import stubs.backend.list

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class RedeemProbeTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun click(t: String) = compose.onAllNodesWithText(t).onFirst().also { n -> runCatching { n.performScrollTo() } }.performClick()
    private val backendState: State
        get() = TestBackend.stub.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(TestBackend.stub) as State

    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        runCatching { compose.waitUntil(20_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null } }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun explore() {
        runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }
        backendState.site.list("popups")[0]["url"] = "/pages/cardkey-redeem/cardkey-redeem"
        launchMain()
        compose.waitForText("今日不再提示", 20_000)
        click("今日不再提示")
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("新用户专享")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("新用户专享").performClick()
        compose.waitForText("卡密兑换")
        compose.waitForIdle()
        println("== step1: " + compose.screenTexts())
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextReplacement("NOPE-0000")
        println("== bad: " + toastAfter { click("下一步") })
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextReplacement("PHONE-2024-0001")
        println("== used: " + toastAfter { click("下一步") })
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextReplacement("GPUDAY-2024-0001")
        click("下一步")
        compose.waitForText("开通参数")
        println("== gpu2: " + compose.screenTexts())
        click("上一步")
        compose.waitForText("输入兑换码")
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextReplacement("YDCARD-2024-0001")
        click("下一步")
        compose.waitForText("温馨提示")
        compose.waitUntil(15_000) { compose.screenTexts().contains("确认") }
        click("确认")
        compose.waitForIdle()
        println("== yd2: " + compose.screenTexts())
        click("华东一区")
        compose.waitForIdle()
        println("== yd2b: " + compose.screenTexts())
        click("确认兑换")
        compose.waitForIdle()
        println("== yd3: " + compose.screenTexts())
        compose.waitUntil(30_000) { compose.screenTexts().contains("查看我的产品") || compose.screenTexts().contains("开通失败") }
        println("== yd3b: " + compose.screenTexts())
        click("查看我的产品")
        Thread.sleep(1000); compose.waitForIdle()
        println("== cloud: " + compose.screenTexts())
    }
}
