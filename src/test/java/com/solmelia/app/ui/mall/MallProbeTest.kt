package com.solmelia.app.ui.mall

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class MallProbeTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun click(t: String) = compose.onAllNodesWithText(t).onFirst().also { n -> runCatching { n.performScrollTo() } }.performClick()

    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        runCatching { compose.waitUntil(20_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null } }
        runCatching { compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("立即支付") and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() } }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun explore() {
        runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }
        launchMain()
        compose.waitForText("我的")
        compose.waitUntil(15_000) { compose.screenTexts().none { it.startsWith("跳过") } }
        click("购买")
        compose.waitForText("移动云电脑·办公版")
        click("云手机")
        compose.waitForText("云手机·畅玩版")
        click("立即开通")
        compose.waitForText("确认订单")
        compose.waitForText("立即支付")
        println("== order: " + compose.screenTexts())
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextReplacement("BADCODE")
        println("== badcoupon: " + toastAfter { click("使用") })
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextReplacement("")
        click("我已阅读并同意")
        println("== wechat: " + runCatching { toastAfter { click("立即支付") } })
        Thread.sleep(500); compose.waitForIdle()
        println("== afterwechat: " + compose.screenTexts())
        println("== orders: " + runBlocking { ServiceLocator.mallRepository.getMyOrders(1, 1, null) }.list?.map { it.orderNo + " " + it.payStatus })
        click("支付宝支付")
        println("== alipay-again: " + runCatching { toastAfter { click("继续支付未完成订单") } })
        Thread.sleep(500); compose.waitForIdle()
        println("== afteralipay: " + compose.screenTexts())
        click("云豆支付")
        println("== yundou-again: " + runCatching { toastAfter { click("继续支付未完成订单") } })
        compose.waitUntil(20_000) { compose.screenTexts().contains("去查看") }
        println("== paid: " + compose.screenTexts())
        println("== orders: " + runBlocking { ServiceLocator.mallRepository.getMyOrders(1, 2, null) }.list?.map { it.orderNo + " " + it.payStatus })
    }
}
