package com.solmelia.app.ui.accounts

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.TestBackend
import com.solmelia.app.testing.awaitAnswers
import com.solmelia.app.testing.launchMain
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
import org.robolectric.shadows.ShadowToast
import stubs.backend.State
import stubs.backend.jmap

/** The backend stand-in's live state (for setting up and checking what the app sent). */
private fun backendState(): State =
    TestBackend.stub.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(TestBackend.stub) as State

/** From the program's start: the "我的" tab asks to log in; the seeded user logs in and the tab opens. */
private fun ComposeTestRule.loginToProfile() {
    launchMain()
    waitForText("我的")
    tap("我的")
    waitForText("欢迎登录")
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextInput("13800000000")
    fields[1].performTextInput("Passw0rd!")
    onNode(isToggleable()).performClick()
    onNode(hasText("登录") and hasClickAction()).performClick()
    waitUntil(30_000) { screenTexts().none { it == "欢迎登录" } }
    tap("我的")
    waitForText("云账号管理")
}

/** Taps the [index]th node with [text] once the app's answers are in and it shows. */
private fun ComposeTestRule.tap(text: String, index: Int = 0, substring: Boolean = false) {
    awaitAnswers()
    waitUntil(30_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().size > index }
    onAllNodesWithText(text, substring)[index].performClick()
}

private fun ComposeTestRule.fill(vararg values: String) {
    val fields = onAllNodes(hasSetTextAction())
    values.forEachIndexed { i, v -> fields[i].performTextInput(v) }
}

/** Waits until a toast with [text] has shown (idling lets network answers reach the main thread). */
private fun ComposeTestRule.waitForToast(text: String) = try {
    waitUntil(30_000) { waitForIdle(); ShadowToast.showedToast(text) }
} catch (e: Throwable) {
    throw AssertionError("no toast '$text' (${ShadowToast.shownToastCount()} shown, last " +
        "'${ShadowToast.getTextOfLatestToast()}') on ${screenTexts()}", e)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class CloudAccountsJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun mine(list: List<MutableMap<String, Any?>>) = list.filter { it["owner_id"].toString() == "10001" }

    /** Job 1 and the count slip: one account is created for the logged-in user, with mobile and mail. */
    @Test
    fun ydAccountListAndCreate() {
        compose.loginToProfile()
        compose.tap("云账号管理")
        compose.waitForText("sm10001_02")
        compose.tap("创建移动云电脑账号")
        compose.waitForText("手机号（选填）")
        // A mobile that is too short stays in the dialog with a message; nothing is sent.
        compose.fill("1371234567", "new@example.com")
        compose.tap("确认")
        compose.waitForToast("请输入正确的手机号")
        assertEquals(2, mine(backendState().ydAccounts).size)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("8")
        compose.tap("确认")
        compose.waitForText("创建成功", 30_000)
        compose.tap("完成")
        compose.waitForText("sm10001_03")
        val created = mine(backendState().ydAccounts)
        assertEquals(3, created.size)
        assertEquals("13712345678", created.last()["mobile"])
        assertEquals("new@example.com", created.last()["mail"])
        assertTrue(compose.screenTexts().contains("new@example.com"))
    }

    /**
     * Without YD accounts, allocating one on the cloud tab leads to yd_accounts; a create the server
     * refuses there ends the progress dialog as failed, with the server's message.
     */
    @Test
    fun ydAccountCreateRefusedShowsFailure() {
        backendState().ydAccounts.clear()
        compose.loginToProfile()
        compose.tap("云电脑", 0)
        compose.waitForText("分配")
        compose.tap("分配")
        compose.waitForText("暂无可分配的账号")
        compose.tap("去添加账号")
        compose.waitForText("暂无移动云账号")
        compose.tap("创建移动云电脑账号")
        compose.waitForText("手机号（选填）")
        compose.fill("12345678901")
        compose.tap("确认")
        compose.waitForText("创建失败", 60_000)
        compose.waitForText("手机号格式不正确")
        compose.tap("我知道了")
        compose.waitUntil(30_000) { compose.screenTexts().none { it == "创建失败" } }
        assertTrue(backendState().ydAccounts.isEmpty())
    }

    /** Job 2, reached from the cloud tab's menu: a phone account is created with an email. */
    @Test
    fun ydPhoneAccountListAndCreateFromCloudMenu() {
        compose.loginToProfile()
        compose.tap("云电脑", 0)
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.tap("云账号管理")
        compose.waitForText("创建移动云电脑账号")
        compose.tap("移动云手机")
        compose.waitForText("ydp_10001_a1")
        compose.tap("创建移动云手机账号", substring = true)
        compose.waitForText("邮箱（必填）")
        compose.fill("phone-at-example")
        compose.tap("确认")
        compose.waitForToast("请输入正确的邮箱")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(".com@example.com")
        compose.tap("确认")
        compose.waitForText("创建成功", 30_000)
        compose.tap("完成")
        compose.waitForText("云手机账号2")
        assertEquals("phone-at-example.com@example.com", mine(backendState().ydPhoneAccounts).last()["email"])
    }

    /**
     * Job 3: ordering a TY computer without a TY account opens cloud_account_manage?tab=2; the user
     * creates one there (an empty email is refused first), then syncs it.
     */
    @Test
    fun tyAccountCreateThenSync() {
        backendState().tyAccounts.clear()
        compose.loginToProfile()
        compose.tap("购买", 0)
        compose.waitForText("天翼云电脑")
        compose.tap("天翼云电脑")
        compose.waitForText("天翼云电脑·标准版")
        compose.tap("立即开通", 0)
        compose.waitForText("广州一区")
        compose.tap("广州一区")
        compose.waitForText("暂无天翼云账号")
        compose.waitForToast("请先在「广州一区」创建天翼云账号")
        compose.tap("创建天翼云账号")
        compose.waitForText("邮箱（必填）")
        compose.tap("确认")
        compose.waitForToast("请填写邮箱")
        compose.fill("ty-new@example.com")
        compose.tap("确认")
        // The stand-in makes the account ready only on sync, so the create ends as still processing.
        compose.waitForText("创建处理中", 120_000)
        compose.tap("我知道了")
        compose.waitForText("ty-new@example.com")
        compose.tap("同步账号")
        compose.waitForText("缺失资源池账号已补建完成", 30_000)
        assertTrue(backendState().tyAccounts.single()["pub_user_oid"].toString().isNotBlank())
    }
}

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
        compose.tap("云小豆商城")
        compose.waitForText("云电脑 1 天体验券")
    }

    private fun open(action: String, shows: String) {
        compose.tap(action)
        compose.waitForText(shows)
    }

    private fun back() {
        compose.awaitAnswers()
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
        compose.tap("兑换", 1)
        compose.tap("确认兑换", 1)
        compose.waitForToast("云小豆不足")
        assertEquals("1200", user["cloud_beans"])
        compose.tap("取消")
        compose.tap("兑换", 0)
        compose.tap("确认兑换", 1)
        compose.waitForText("兑换成功")
        compose.waitForText("剩余云小豆：1100")
        compose.tap("完成")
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
        compose.tap("申请提现")
        compose.waitForToast("请阅读并同意提现服务协议")
        compose.onNode(isToggleable()).performClick()
        compose.tap("申请提现")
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
        compose.tap("申请提现")
        compose.waitForToast("请输入提现数量")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("5000")
        compose.tap("申请提现")
        compose.waitForToast("提现数量不能超过余额")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("300")
        compose.tap("申请提现")
        compose.waitForToast("请输入支付宝姓名")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("李四")
        compose.tap("申请提现")
        compose.waitForToast("请输入支付宝账号")
        assertEquals(1, backendState().withdrawals.size)
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("lisi@example.com")
        compose.tap("申请提现")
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
