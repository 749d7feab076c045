package com.solmelia.app.ui.mall

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.awaitAnswers
import com.solmelia.app.testing.awaitUsable
import com.solmelia.app.testing.TestBackend
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.State

/** Mall jobs: the mall tab and the order page, from the program's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi", instrumentedPackages = ["com.tencent.mm.opensdk"])
class MallJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun browseByGroup_buyingAsksLoginWhenLoggedOut() {
        start()
        compose.tap("购买")
        compose.waitForText("欢迎登录")
        compose.onNodeWithText("请输入手机号").performTextReplacement("13800000000")
        compose.onNodeWithText("请输入密码").performTextReplacement("Passw0rd!")
        compose.onNode(isToggleable()).performClick()
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
        compose.waitUntil(30_000) { compose.waitForIdle(); ServiceLocator.session.isLoggedIn }
        compose.waitForText("购买")
        compose.tap("购买")
        compose.waitForText("移动云电脑·办公版")
        val texts = compose.screenTexts()
        assertEquals(listOf("移动云电脑", "天翼云电脑", "云手机", "GPU算力"), texts.take(4))
        assertFalse(texts.contains("小程序专享"))
        compose.tap("云手机")
        compose.waitForText("云手机·畅玩版")
        assertTrue(gone("移动云电脑·办公版"))
    }

    @Test
    fun orderWithDiskQuantityCouponAndBalance_deviceShowsOnCloudTab() {
        openOrder("移动云电脑", "移动云电脑·办公版")
        // The China Mobile notice counts down 8 s before it can be confirmed.
        compose.waitForText("确认(")
        compose.waitUntil(30_000) { compose.screenTexts().contains("确认") }
        compose.tap("确认")
        compose.tap("季付  ¥109.00")
        compose.tap("华东一区")
        compose.tap("北京一区")
        // Two images in this zone: none is chosen for the user.
        compose.tap("云豆支付")
        assertFalse(payEnabled())
        compose.tap("Windows 11 办公版")
        // 15 GB rounds to the 10 GB step when the field loses focus: (109 + 20 GB x 0.30 x 3) x 2.
        type("0", "15")
        compose.tap("我已阅读并同意")
        price("¥127.00")
        compose.tap("+")
        price("¥254.00")
        type("请输入优惠码", "NEW10")
        compose.tap("使用")
        compose.waitForText("满30减10")
        price("¥244.00")
        compose.tap("立即支付")
        compose.waitForText("去查看")
        assertEquals("24.50", balance())
        compose.tap("去查看")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("20 G").fetchSemanticsNodes().size == 2 }
        assertTrue(compose.screenTexts().contains("北京一区"))
    }

    @Test
    fun wrongCouponShowsServerMessage_balanceAndRequiredFieldGatePay() {
        openOrder("天翼云电脑", "天翼云电脑·标准版")
        type("请输入优惠码", "BADCODE")
        compose.tap("使用")
        compose.awaitToast("优惠券不存在")
        assertTrue(gone("清除"))
        type("BADCODE", "")
        compose.tap("我已阅读并同意")
        compose.tap("统信 UOS 20")
        compose.tap("云豆支付")
        compose.tap("年付  ¥499.00")
        compose.waitForText("云豆余额不足，请切换支付方式")
        compose.tap("月付  ¥49.00")
        // The required order field is still empty.
        compose.waitUntil(30_000) { gone("云豆余额不足，请切换支付方式") }
        compose.awaitAnswers()
        assertFalse(payEnabled())
        type("用于接收开通通知", "user001@example.com")
        compose.tap("立即支付")
        compose.waitForText("去查看")
        assertEquals("paid", latestOrder().payStatus)
    }

    @Test
    fun wechatAndAlipayReachTheSdkAndStayUnpaid_pendingOrderPaysAgainWithBalance() {
        openOrder("天翼云电脑", "天翼云电脑·自营版", 1)
        compose.tap("我已阅读并同意")
        // WeChat is the default method; no WeChat app is installed here.
        compose.tap("立即支付")
        compose.awaitToast("请先安装微信")
        // The failed payment polls the order twice before the page can pay again.
        compose.waitUntil(30_000) { payEnabled() }
        val orderNo = latestOrder().orderNo
        assertEquals("unpaid", latestOrder().payStatus)
        compose.tap("支付宝支付")
        compose.tap("继续支付未完成订单")
        // The Alipay SDK answers with its own failure here (no Alipay app, no gateway).
        compose.waitUntil(30_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != "请先安装微信" }
        compose.waitUntil(30_000) { payEnabled() }
        assertEquals(orderNo, latestOrder().orderNo)
        assertEquals("unpaid", latestOrder().payStatus)
        compose.tap("云豆支付")
        compose.tap("继续支付未完成订单")
        compose.waitForText("去查看")
        assertEquals(orderNo to "paid", latestOrder().let { it.orderNo to it.payStatus })
        assertEquals("209.50", balance())
    }

    private fun start() {
        launchMain()
        compose.waitForText("我的")
        compose.waitUntil(30_000) { compose.screenTexts().none { it.startsWith("跳过") } }
    }

    /** Logs the seeded user in, opens the mall tab and buys the [index]th product of [group]. */
    private fun openOrder(group: String, product: String, index: Int = 0) {
        loginSeededUser()
        start()
        compose.tap("购买")
        compose.waitForText("立即开通")
        compose.tap(group)
        compose.waitForText(product)
        compose.awaitAnswers()
        compose.onAllNodesWithText("立即开通")[index].performClick()
        compose.waitForText("立即支付")
    }

    /** The price that the last change gives, once every earlier preview has answered. */
    private fun price(amount: String) {
        compose.awaitAnswers()
        compose.waitForText(amount)
    }

    private fun type(placeholderOrValue: String, text: String) {
        val field = hasSetTextAction() and hasText(placeholderOrValue)
        compose.awaitAnswers()
        compose.waitUntil(30_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(field).onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun payEnabled() =
        compose.onAllNodes(hasText("立即支付") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
}

internal fun loginSeededUser() = runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }

/** Taps the first usable node with [text], once the app's answers are in and it shows. */
internal fun ComposeTestRule.tap(text: String) {
    awaitUsable(text)
    onAllNodes(hasText(text) and isEnabled()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}

/** Toasts come from the main looper: idling it inside the wait lets them show. */
internal fun ComposeTestRule.awaitToast(text: String) =
    waitUntil(30_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

internal val backendState: State
    get() = TestBackend.stub.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(TestBackend.stub) as State

internal fun latestOrder() = runBlocking { ServiceLocator.mallRepository.getMyOrders(1, 1, null) }.list!!.first()

internal fun balance() = runBlocking { ServiceLocator.userRepository.getUserInfo().balance }
