/*
 * Drives the profile tab and its pages end to end. start logs the seeded user in, launches
 * MainActivity, waits out the splash and opens 我的, then an entry page. Tests seed or edit the
 * backend state through st before starting, act with click, scrollTo and toastOf, and assert on
 * screen texts, on dialog TextViews found by reflection, or on st after the app has written to it.
 * Some tests build view models directly to check overlapping requests that the screen cannot show.
 * until and click let the main looper run while they wait, so toasts and other non-Compose
 * callbacks get delivered.
 */
package com.solmelia.app.ui.profile

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import com.solmelia.app.MainActivity
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.pay.AppPayResult
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.TestBackend
import com.solmelia.app.testing.awaitAnswers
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.State
import stubs.backend.int
import stubs.backend.list
import stubs.backend.obj
import stubs.backend.str

/**
 * The profile tab and its pages, from the program's start against the backend stand-in.
 * The WeChat OpenSDK's classes lack stack map frames, so they are instrumented to pass the verifier.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi", instrumentedPackages = ["com.tencent.mm.opensdk"])
class ProfileJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Reads the private state field of TestBackend.stub by reflection. Tests edit the returned
     * State and read back what the app has written.
     */
    private val st: State
        get() = TestBackend.stub.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(TestBackend.stub) as State

    private fun texts() = compose.screenTexts()

    /** Taps [text] once the app's answers are in and it shows. */
    private fun click(text: String) {
        // Pending answers are awaited first, so the tap lands on the screen those answers produce.
        compose.awaitAnswers()
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    /** Waits for [cond], letting the main looper run (a condition outside Compose does not). */
    private fun until(ms: Long = 30_000, cond: () -> Boolean) = try {
        // waitForIdle drains the main looper on each poll. On timeout the screen texts are printed
        // before the error is rethrown.
        compose.waitUntil(ms) { compose.waitForIdle(); cond() }
    } catch (e: Throwable) {
        println("== screen: " + texts())
        throw e
    }

    /** Clears the last toast, runs [action] and returns the toast it shows. */
    private fun toastOf(action: () -> Unit): String {
        // Resetting first makes the wait end only on a toast shown by action, not on an earlier
        // one.
        ShadowToast.reset()
        action()
        until { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Scrolls the page's list until [text] shows, loading further pages on the way. */
    private fun scrollTo(text: String) = compose.waitUntil(30_000) {
        // performScrollToNode throws while the node is not yet in the list. runCatching turns that
        // into false, so the wait retries as further pages load.
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /**
     * Flattens the view tree depth-first, with the root first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Texts of the plain TextViews in every window (the agreement dialog shows its HTML in one). */
    @Suppress("UNCHECKED_CAST")
    private fun dialogText(): String {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        // mViews holds the root view of every window, dialogs included, which reaches TextViews
        // that Compose semantics do not show.
        val roots = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<View>
        // Texts are joined with the default comma separator, so callers check them by substring.
        return roots.flatMap(::views).filterIsInstance<TextView>().joinToString { it.text }
    }

    /** Logs the seeded user in, starts the app, waits out the splash and opens 我的, then [entry]. */
    private fun start(entry: String? = null, afterSplash: () -> Unit = {}): ActivityScenario<MainActivity> {
        runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }
        val scenario = launchMain()
        compose.waitForText("我的")
        // The splash is over once no text starts with 跳过.
        until { texts().none { it.startsWith("跳过") } }
        // afterSplash runs before 我的 is opened, which handles dialogs shown at startup, such as
        // the update prompt.
        afterSplash()
        click("我的")
        compose.waitForText("退出登录")
        entry?.let(::click)
        return scenario
    }

    @Test
    fun summaryShowsAccountThenLogoutLeavesTheTabToLogin() {
        start()
        compose.waitForText("Hi 138****0000")
        until {
            val t = texts()
            "268.50" in t && t.getOrNull(t.indexOf("即将到期") - 1) == "2" && t.getOrNull(t.indexOf("产品数量") - 1) == "6"
        }
        click("退出登录")
        // Logged out, the tab falls back to home, and 我的 opens the login page.
        until { "退出登录" !in texts() && !ServiceLocator.session.isLoggedIn }
        click("我的")
        compose.waitForText("欢迎登录")
    }

    @Test
    fun rechargeChecksAmountThenCreatesUnpaidOrdersAndQueriesThePendingOne() {
        val scenario = start("充值云豆")
        compose.waitForText("充100送10")
        val field = compose.onNode(hasSetTextAction())
        // Both a blank field and abc give the empty-amount message. 0.5 is under the 1.0 minimum.
        assertEquals("请输入充值金额", toastOf { click("立即充值") })
        field.performTextInput("abc")
        assertEquals("请输入充值金额", toastOf { click("立即充值") })
        field.performTextReplacement("0.5")
        assertEquals("最低充值 1.0 云豆", toastOf { click("立即充值") })
        // None of the rejected amounts creates an order.
        assertTrue(st.rechargeOrders.isEmpty())

        click("100.00币")
        compose.waitForText("已选")
        click("《购买协议》")
        until { "云豆充值后不支持提现" in dialogText() }
        click("我知道了")

        click("支付宝支付")
        // Alipay cannot complete here, so its toast is only printed. The order remains unpaid.
        println("== alipay: " + toastOf { click("立即充值") })
        val order = st.rechargeOrders.single()
        assertEquals(listOf("alipay_app", "unpaid", "100.00", "2"), listOf("pay_channel", "status", "amount", "tier_id").map { order.str(it) })

        // Back on the page, the pending (last) order is queried again; once the server reads it paid, the result shows.
        order["status"] = "paid"
        // Dropping to STARTED and back to RESUMED pauses and resumes the activity, which makes the
        // page query the pending order again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("充值成功")
    }

    @Test
    fun balanceLogFiltersByTypeAndPages() {
        // Adds 25 copies of the second log, with ids 101 to 125 and remarks 测试消费1 to 测试消费25, so
        // the list needs more than one page.
        st.balanceLogs += (1..25).map { i -> st.balanceLogs[1].toMutableMap().also { it["id"] = 100 + i; it["remark"] = "测试消费$i" } }
        start("云豆明细")
        compose.waitForText("测试消费25")
        click("充值")
        until { texts().let { t -> "微信充值" in t && "支付宝充值" in t && t.none { it.startsWith("测试消费") || it == "邀请好友首单奖励" } } }
        click("全部")
        compose.waitForText("测试消费25")
        // 支付宝充值 is beyond the loaded part of the 全部 list, so scrollTo must load further pages.
        assertFalse("支付宝充值" in texts())
        scrollTo("支付宝充值")
    }

    @Test
    fun ordersTabsPagingDetailAndPayAgain() {
        // Adds 20 copies of the seventh order, numbered SOX1 to SOX20.
        st.orders += (1..20).map { i -> st.orders[6].toMutableMap().also { it["order_no"] = "SOX$i" } }
        start("我的订单")
        compose.waitForText("SO202404130008")
        scrollTo("SO202403120005")
        click("待付款")
        until { texts().let { t -> "SO202404130008" in t && t.none { it.startsWith("SOX") || it == "SO202403120005" } } }
        click("查看详情")
        compose.waitForText("支付方式")
        click("去支付")
        println("== pay again: " + toastOf { click("支付宝 App 支付") })
        // The failed Alipay retry leaves the order unpaid in the backend.
        assertEquals("unpaid", st.orders.first { it.str("order_no") == "SO202404130008" }.str("pay_status"))
    }

    @Test
    fun payAgainWithBalanceShowsSuccessAndRefreshesTheList() {
        start("我的订单")
        click("去支付")
        click("云豆支付")
        compose.waitForText("订单已支付成功，系统将尽快完成处理。")
        val order = st.orders.first { it.str("order_no") == "SO202404130008" }
        assertEquals("paid", order.str("pay_status"))
        // Balance goes from the seeded 268.50 to 258.60, a charge of 9.90.
        assertEquals("258.60", st.users.first { it.int("id") == 10001 }.str("balance"))
        click("我知道了")
        until { "去支付" !in texts() && "SO202404130008" in texts() }
    }

    @Test
    fun ordersOverlappingRequestsEndSpinnersDropStaleDetailsAndKeepARunningPayment() {
        start("我的订单")
        compose.waitForText("SO202404130008")
        // This view model is separate from the screen's own and is driven directly against the
        // same backend.
        val orders = MyOrdersViewModel().apply { onPageVisible() }
        until { orders.state.value.initialized && !orders.state.value.loading }
        // A silent refresh that replaces a pull-to-refresh and finds page 1 unchanged still ends its spinner.
        orders.refresh()
        orders.onPageVisible()
        compose.awaitAnswers()
        assertFalse(orders.state.value.refreshing)
        // An order collapsed before its detail answers shows no detail.
        val item = orders.state.value.orders.first()
        orders.toggleDetail(item)
        // Expanding and then collapsing before the detail answers must drop the late detail.
        orders.toggleDetail(item)
        compose.awaitAnswers()
        assertEquals(null, orders.state.value.orderDetail)
        // Switching tab while a payment runs keeps the one-payment-at-a-time guard.
        orders.retryPay(item, "alipay", { AppPayResult(success = false, cancelled = true) }, { AppPayResult(success = false) })
        orders.switchTab("unpaid")
        assertTrue(orders.state.value.paying)
        until { !orders.state.value.paying }
    }

    @Test
    fun noticesOpenOneMarksItReadAndLowersUnreadCount() {
        start("消息通知")
        // A separate ProfileViewModel reads the unread count, which starts at 2 in the seed.
        val profile = ProfileViewModel().apply { refresh() }
        until { profile.state.value.unreadCount == 2 && !profile.state.value.loading }
        for (title in listOf("系统维护通知", "云电脑即将到期提醒", "春季上云节开启")) compose.waitForText(title)
        click("云电脑即将到期提醒")
        compose.waitForText("您有云电脑将在 7 天内到期")
        // The read mark is checked in the backend: notice 2's _read_by list gains user 10001.
        until { st.notices.first { it.int("id") == 2 }.list("_read_by").any { it.int("id") == 10001 } }
        pressBack()
        compose.waitForText("春季上云节开启")
        profile.refresh()
        until { profile.state.value.unreadCount == 1 }
    }

    @Test
    fun inviteCenterShowsInfoAndPagesRecords() {
        // 25 copies plus the seeded records give the 27 invites checked below.
        st.inviteRecords += (1..25).map { st.inviteRecords[0].toMutableMap() }
        start()
        until { compose.onAllNodesWithContentDescription("分享有礼").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("分享有礼").onFirst().performClick()
        compose.waitForText("SM10001")
        until { texts().let { t -> t.getOrNull(t.indexOf("已邀请") - 1) == "27" && "云小豆余额" in t } }
        println("== invite: " + texts())
        scrollTo("137****5678")
    }

    @Test
    fun contactUsTutorialsDetailAndOnlineService() {
        val scenario = start("联系客服")
        compose.waitForText("在线客服")
        compose.waitForText("退订如何计费？")
        click("新手入门")
        until { texts().let { "如何购买并分配移动云电脑" in it && "退订如何计费？" !in it } }
        click("如何购买并分配移动云电脑")
        compose.waitForText("教程详情")
        until {
            var html: String? = null
            // The WebView's HTML is read through Robolectric's shadow of loadDataWithBaseURL,
            // since Compose semantics do not show it.
            scenario.onActivity { a -> views(a.window.decorView).filterIsInstance<WebView>().firstOrNull()?.let { html = shadowOf(it).lastLoadDataWithBaseURL?.data } }
            html?.contains("在商城选择套餐并支付") == true
        }
        pressBack()
        // No WeChat app is installed, so online service answers with a toast.
        assertEquals("请先安装微信", toastOf { click("在线客服") })
    }

    @Test
    fun aboutShowsVersionAgreementsAndStartChecksForUpdate() {
        // version_code 107 makes the startup check offer an update. Its dialog is dismissed in
        // afterSplash, before the profile opens.
        st.site.obj("app_version")["version_code"] = 107
        start("关于我们") {
            compose.waitForText("发现新版本")
            compose.waitForText("修复若干已知问题")
            click("稍后")
        }
        compose.waitForText("当前版本")
        // The page shows the running version, not the offered one.
        compose.waitForText("1.0.6")
        click("用户协议")
        until { "欢迎使用本平台云电脑服务" in dialogText() }
        click("我知道了")
        click("充值协议")
        until { "云豆充值后不支持提现" in dialogText() }
    }
}
