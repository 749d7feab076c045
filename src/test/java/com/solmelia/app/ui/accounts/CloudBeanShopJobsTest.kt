package com.solmelia.app.ui.accounts

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.jmap

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class CloudBeanShopJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private val user get() = backendState().user(10001)!!

    private fun openShop() {
        compose.loginToProfile()
        compose.onNodeWithText("云小豆商城").performClick()
        compose.waitForText("云电脑 1 天体验券")
    }

    private fun open(action: String, shows: String) {
        compose.onNodeWithText(action).performClick()
        compose.waitForText(shows)
    }

    private fun back() {
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForText("商品列表")
    }

    /** Swipes the list up until [text] shows: the next pages load at the end of the list. */
    private fun scrollUntil(text: String) = compose.waitUntil(30_000) {
        compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Job 4 and 5: balance, buy one (too few beans shows the message), and the order in the records. */
    @Test
    fun balanceBuyAndPurchaseRecords() {
        openShop()
        compose.waitForText("1200")
        // Newest first: the 100-bean ticket, then the 5200-bean card.
        compose.onAllNodesWithText("兑换")[1].performClick()
        compose.onAllNodesWithText("确认兑换")[1].performClick()
        compose.waitForToast("云小豆不足")
        assertEquals("1200", user["cloud_beans"])
        compose.onNodeWithText("取消").performClick()
        compose.onAllNodesWithText("兑换")[0].performClick()
        compose.onAllNodesWithText("确认兑换")[1].performClick()
        compose.waitForText("兑换成功")
        compose.waitForText("剩余云小豆：1100")
        compose.onNodeWithText("完成").performClick()
        compose.waitForText("1100")
        open("购买记录", "云电脑 1 天体验券 × 1")
        assertTrue(compose.screenTexts().contains("音乐会员月卡 × 1"))
    }

    /** Job 6 with a bound Alipay account: the agreement is required, then the request is recorded. */
    @Test
    fun withdrawWithBoundAccountThenRecords() {
        openShop()
        open("提现", "姓名：张三")
        compose.onNode(hasSetTextAction()).performTextInput("200")
        compose.onNodeWithText("申请提现").performClick()
        compose.waitForToast("请阅读并同意提现服务协议")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("申请提现").performClick()
        compose.waitForToast("提现申请已提交")
        compose.waitForText("商品列表")
        compose.waitForText("1000")
        open("提现记录", "审核中")
        assertTrue(compose.screenTexts().containsAll(listOf("200 云小豆", "300 云小豆")))
    }

    /** Job 6 without a bound account: each missing field shows its message and sends nothing. */
    @Test
    fun withdrawWithoutBoundAccountNeedsNameAndAccount() {
        user.remove("alipay_account")
        user.remove("alipay_name")
        openShop()
        open("提现", "支付宝实名姓名")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("申请提现").performClick()
        compose.waitForToast("请输入提现数量")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("5000")
        compose.onNodeWithText("申请提现").performClick()
        compose.waitForToast("提现数量不能超过余额")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("300")
        compose.onNodeWithText("申请提现").performClick()
        compose.waitForToast("请输入支付宝姓名")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("李四")
        compose.onNodeWithText("申请提现").performClick()
        compose.waitForToast("请输入支付宝账号")
        assertEquals(1, backendState().withdrawals.size)
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("lisi@example.com")
        compose.onNodeWithText("申请提现").performClick()
        compose.waitForToast("提现申请已提交")
        assertEquals("lisi@example.com", user["alipay_account"])
        assertEquals("李四", user["alipay_name"])
        assertEquals("900", user["cloud_beans"])
    }

    /** Jobs 4-6: products, purchase records and withdraw records each load their next page at the end. */
    @Test
    fun listsLoadTheNextPage() {
        val st = backendState()
        repeat(25) { i ->
            st.beanProducts += jmap("id" to 100 + i, "name" to "旧商品%02d".format(i), "price_beans" to "10",
                "listed_at" to "2000-01-%02d 00:00:00".format(25 - i), "stock" to 5)
            st.beanOrders += jmap("id" to 100 + i, "owner_id" to 10001, "order_sn" to "CBX%02d".format(i), "total_beans" to "10")
            st.withdrawals += jmap("owner_id" to 10001, "beans_amount" to "${101 + i}", "status" to 0, "status_text" to "审核中")
        }
        openShop()
        open("购买记录", "CBX24")
        scrollUntil("CB202403300001")
        back()
        open("提现记录", "125 云小豆")
        scrollUntil("2024032622001400001")
        back()
        scrollUntil("旧商品24")
    }
}
