/*
 * Drives the card-key redeem page end to end under Robolectric. Each test enters through
 * openFromHomePopup, which resets the home popup's per-process session by reflection, logs the
 * seeded user in, points the site's first popup at the redeem route and taps the popup. The tests
 * then type codes into the first text field with code, step through the pages with tap, and check
 * toasts, screen texts and the newest order from latestOrder. env is the outer rule of the chain,
 * so its setup runs before the Compose rule and its teardown runs after it.
 */
package com.solmelia.app.ui.mall

import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.solmelia.app.testing.AppEnvRule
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
import stubs.backend.list

/** Card-key redeem, opened from a site link on the home popup. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class CardKeyRedeemJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun redeemYdCardWithZoneAndImage_emptyAndUnknownCodesStayOnStepOne() {
        openRedeem()
        // Step 1's button stays disabled while the code is blank, so nothing is sent.
        assertFalse(nextEnabled())
        // A code of only spaces counts as blank too, so the button stays disabled.
        code("   ")
        assertFalse(nextEnabled())
        // An unknown code enables the button. The server's message comes back as a toast, and the
        // step-one hint still showing proves the page did not advance.
        code("NOPE-0000")
        compose.tap("下一步")
        compose.awaitToast("卡密不存在，请检查后重试")
        assertTrue(compose.screenTexts().contains("输入兑换码后将自动识别绑定的商品与套餐"))

        code("YDCARD-2024-0001")
        compose.tap("下一步")
        compose.waitForText("配置开通")
        // The notice first shows a countdown label beginning with 确认( and only later the plain 确认.
        // Waiting for the exact text makes the tap land on the confirm button once it can be
        // pressed.
        compose.waitForText("确认(")
        compose.waitUntil(30_000) { compose.screenTexts().contains("确认") }
        compose.tap("确认")
        compose.tap("华东一区")
        compose.tap("确认兑换")
        compose.waitForText("正在开通中")
        // The API card is polled every 5 s until its instance is active.
        compose.waitForText("云电脑开通成功")
        // latestOrder takes the first entry of the first order page from the repository, which
        // here is the order this redeem created.
        val order = latestOrder()
        assertEquals("移动云电脑·办公版" to "paid", order.productName to order.payStatus)
        // The order number printed on the success page must match the stored order.
        assertTrue(compose.screenTexts().any { it.contains("订单号：${order.orderNo}") })
        compose.tap("查看我的产品")
        compose.waitForText("到期时间")
    }

    @Test
    fun usedCodeShowsServerMessage_manualCardRedeemsWithoutPolling() {
        openRedeem()
        code("PHONE-2024-0001")
        compose.tap("下一步")
        compose.awaitToast("该卡密已被使用")
        code("GPUDAY-2024-0001")
        compose.tap("下一步")
        compose.waitForText("确认信息")
        assertTrue(compose.screenTexts().containsAll(listOf("开通参数", "RTX 4090 24G")))
        compose.tap("确认兑换")
        compose.waitForText("兑换成功")
        assertTrue(compose.screenTexts().any { it.contains("已兑换：GPU 算力主机 RTX 4090 - 1天") })
    }

    private fun openRedeem() {
        compose.openFromHomePopup("/pages/cardkey-redeem/cardkey-redeem")
        compose.waitForText("输入兑换码后将自动识别绑定的商品与套餐")
    }

    /**
     * Replaces the text of the first node that accepts text input, which on step one is the code
     * field.
     */
    private fun code(text: String) = compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)

    /**
     * True when any node reading 下一步 is enabled. An empty match means the button is missing or
     * disabled.
     */
    private fun nextEnabled() = compose.onAllNodes(hasText("下一步") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Logs the seeded user in, points the site's home popup at [url], starts the app and taps the popup.
 * The popup shows once per process, so its session is reset first, as in a fresh process.
 */
internal fun ComposeTestRule.openFromHomePopup(url: String) {
    // The session object is reached through its INSTANCE field. The splash flag is set back to
    // false so the popup can show again in this process.
    val c = Class.forName("com.solmelia.app.ui.home.HomePopupSession")
    val o = c.getField("INSTANCE").apply { isAccessible = true }.get(null)
    c.getMethod("setSplashShown", Boolean::class.java).apply { isAccessible = true }.invoke(o, false)
    // Each getter returns a MutableState, so setting value resets it in place: the dismissed flag
    // gets false, and the queue and the visible popup get null.
    for (name in listOf("getCheckinDismissed", "getPopupQueue", "getVisiblePopup")) {
        @Suppress("UNCHECKED_CAST")
        (c.getMethod(name).apply { isAccessible = true }.invoke(o) as MutableState<Any?>).value = if (name == "getCheckinDismissed") false else null
    }
    loginSeededUser()
    // Only the first popup's url is changed, so that popup leads to the page under test.
    backendState.site.list("popups")[0]["url"] = url
    launchMain()
    // The 今日不再提示 dialog is dismissed first, before the popup image can be reached.
    waitForText("今日不再提示")
    tap("今日不再提示")
    // The popup image has no text, so it is found by its content description once it appears.
    waitUntil(30_000) { onAllNodes(hasContentDescription("新用户专享")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("新用户专享").performClick()
}
