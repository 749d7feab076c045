/*
 * Drives the Cloud tab end to end: each test edits the test backend's device, user and order
 * records, signs the seeded user in, launches MainActivity and works the screen through Compose
 * semantics. The helpers `tap`, `cardAction`, `awaitToast` and `awaitEnabled` first wait for the
 * app's pending answers and then poll, because results arrive asynchronously. Each test then
 * checks the backend records the app's calls changed, such as balance, end time, package or
 * status. Robolectric shadows supply the toast text, the clipboard and the WebView loads for the
 * remote desktop checks.
 */
package com.solmelia.app.ui.cloud

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solmelia.app.MainActivity
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.TestBackend
import com.solmelia.app.testing.awaitAnswers
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import com.solmelia.app.ui.remote.RemoteDesktopLaunch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.DAY
import stubs.backend.J
import stubs.backend.Json
import stubs.backend.State
import stubs.backend.asJ
import stubs.backend.int
import stubs.backend.long
import stubs.backend.obj
import stubs.backend.str

/** Cloud tab jobs from the program's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi", instrumentedPackages = ["com.tencent.mm.opensdk"])
class CloudJobsTest {
    /**
     * Sits outside the Compose rule in the chain below, so its setup runs before the Compose rule
     * starts and its teardown after it ends.
     */
    private val env = AppEnvRule()
    /**
     * An empty Compose rule hosts no content itself and finds the hierarchy of whatever activity
     * `launchMain` starts.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Reads the backend's private `state` field by reflection on every access, so edits made here
     * change what the app is served on its next request.
     */
    private val st: State
        get() = TestBackend.stub.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(TestBackend.stub) as State
    /**
     * Throws NoSuchElementException if no device has that id; device records are mutable, so tests
     * both assert on them and edit them.
     */
    private fun dev(id: Int): J = st.devices.first { it.int("id") == id }
    /**
     * Takes the balance of user 10001, the account `openCloud` logs in with; the tests start from
     * "268.50".
     */
    private val balance get() = st.users.first { it.int("id") == 10001 }.str("balance")

    /** Logs the seeded user in through the app's repository, starts the app, opens 云电脑. */
    private fun openCloud(first: String = "游戏主机"): ActivityScenario<MainActivity> {
        // Logs in before launch so the app starts with a session, and the Cloud tab loads that
        // user's devices.
        runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }
        val scenario = launchMain()
        compose.waitForText("我的")
        // Waits until no text starting with "跳过" is left, so taps are not swallowed by the splash
        // screen.
        compose.waitUntil(30_000) { compose.screenTexts().none { it.startsWith("跳过") } }
        tap("云电脑")
        // `first` is the title expected on the first visible card; it proves the device list for
        // the default group has loaded.
        compose.waitForText(first)
        return scenario
    }

    /** Taps [text] once the app's answers are in and it shows. */
    private fun tap(text: String, last: Boolean = false) {
        compose.awaitAnswers()
        // Searches the unmerged tree because a label inside a clickable card or button is merged
        // into its parent in the default tree.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // `last` picks the final match, for labels that show both on a card and in an open dialog
        // or sheet.
        compose.onAllNodesWithText(text, useUnmergedTree = true).let { if (last) it.onLast() else it.onFirst() }.performClick()
    }
    /**
     * Exact match against every text on screen, merged or not, as `screenTexts` returns them.
     */
    private fun shown(text: String) = text in compose.screenTexts()
    /** Polls with waitForIdle: a toast sent after a network answer is not shown while waitUntil spins. */
    private fun awaitToast(text: String, prefix: Boolean = false) {
        val end = System.currentTimeMillis() + 30_000
        // In prefix mode only the latest toast is compared. In exact mode `showedToast` checks
        // every toast since the last reset, so an earlier toast with the same text also passes.
        while (!(if (prefix) ShadowToast.getTextOfLatestToast().orEmpty().startsWith(text) else ShadowToast.showedToast(text))) {
            check(System.currentTimeMillis() < end) { "no toast \"$text\"; latest: ${ShadowToast.getTextOfLatestToast()}" }
            Thread.sleep(50)
            // Letting the UI go idle between polls lets the posted toast run; without it the loop
            // can reach the 30 s limit.
            compose.waitForIdle()
        }
    }
    /**
     * Needs the text, a click action and an enabled state on one merged node, so a button counts
     * only when it can really be pressed.
     */
    private fun enabled(text: String) =
        compose.onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    private fun awaitEnabled(text: String) = compose.waitUntil(30_000) { enabled(text) }

    /** Taps [action] on the card whose content shows [anchor] (the first such action below it). */
    private fun cardAction(anchor: String, action: String) {
        compose.awaitAnswers()
        compose.waitForText(anchor)
        val nodes = compose.onAllNodesWithText(action, useUnmergedTree = true)
        fun below(): Int {
            // Bounds are read again on each call because the list can still move while it loads;
            // the anchor's first match is used as the card's top.
            val top = compose.onAllNodesWithText(anchor, useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInRoot.top
            // Returns the first action node whose top edge is lower than the anchor's. This relies
            // on the node list running top to bottom, so the next card's button below counts only
            // if this card has none.
            return nodes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top > top }
        }
        compose.waitUntil(30_000) { below() >= 0 }
        // Calls `below()` again instead of reusing the index checked in the wait, so the click
        // goes to the current layout.
        nodes[below()].performClick()
    }

    private fun pickGroup(label: String) {
        // Opens the group picker from its default label; `label` carries the group's count, as in
        // "天翼云电脑 (2)".
        tap("移动云电脑")
        compose.waitForText(label)
        tap(label)
    }

    /** A copy of device 1001 (group 移动云电脑) with another id and name. */
    private fun addDevice(id: Int, name: String) {
        // Deep-copies through a JSON write and parse, so setting fields on the copy leaves device
        // 1001 unchanged.
        val d = Json.parse(Json.write(dev(1001))).asJ()!!
        d["id"] = id
        d["machine_name"] = name
        // The name is stored both at the top level and inside `yd_info`, and both are set so the
        // copy shows the new name wherever the app reads it.
        d.obj("yd_info")["machine_name"] = name
        st.devices += d
    }

    @Test
    fun listPagesAndPullToRefresh() {
        (1..4).forEach { addDevice(2000 + it, "分页主机$it") }
        openCloud(first = "分页主机4")
        compose.waitForText("本页 5 台 · 共 7 台")
        assertTrue(shown("第 1/2 页") && !shown("办公主机"))
        tap("下一页")
        compose.waitForText("第 2/2 页")
        compose.waitForText("办公主机")
        // Device 1002 has no name: its card is titled with its product name.
        assertTrue(shown("本页 2 台 · 共 7 台") && !shown("分页主机4") && shown("移动云电脑·办公版"))
        tap("上一页")
        compose.waitForText("分页主机4")
        // A device added on the server shows after pulling the list down.
        addDevice(2005, "新增主机")
        // The first scrollable node is the device list, and a downward swipe on it starts the
        // pull-to-refresh.
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        compose.waitForText("新增主机")
        compose.waitForText("共 8 台")
    }

    @Test
    fun groupPickerSwitchesListAndEmptyGroupLeadsToMall() {
        // Removing device 1007 leaves the "GPU算力" group empty, which shows the empty state and its
        // "去购买" link to the mall.
        st.devices.removeIf { it.int("id") == 1007 }
        openCloud()
        pickGroup("天翼云电脑 (2)")
        compose.waitForText("设计工作站")
        assertFalse(shown("游戏主机"))
        // After switching, the picker's label reads "天翼云电脑", the current group's name, so tapping
        // it opens the picker again.
        tap("天翼云电脑")
        compose.waitForText("GPU算力 (0)")
        tap("GPU算力 (0)")
        compose.waitForText("暂无云电脑")
        tap("去购买")
        // The mall is open once a product title shows; this is the route "去购买" takes.
        compose.waitForText("GPU 算力主机 RTX 4090")
    }

    @Test
    fun moreInfoSheetShowsMaskedIdAndFullIdDialogCopies() {
        openCloud()
        cardAction("办公主机", "更多")
        compose.waitForText("订购资源ID")
        compose.awaitAnswers()
        // The masked form keeps only the last four characters of "ecs-yd-7f3k2a" after "****", and
        // the full id must not show until "查看" is tapped.
        assertTrue(shown("****3k2a") && shown("sm10001_01") && !shown("ecs-yd-7f3k2a"))
        tap("查看")
        compose.waitForText("ecs-yd-7f3k2a")
        // `last = true` picks the dialog's copy button instead of an earlier "复制" on the sheet
        // underneath.
        tap("复制", last = true)
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        // Reads the text of the clipboard's first item, which Robolectric keeps for the
        // application context.
        assertEquals("ecs-yd-7f3k2a", cm!!.primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun renameRejectsBadNamesThenSavesMachineNameAndTyAlias() {
        openCloud()
        cardAction("办公主机", "改名")
        compose.waitForText("修改云电脑名称")
        // Only one node on screen takes text input while the rename dialog is open, so this one
        // handle is reused for the alias dialog later.
        val field = compose.onNode(hasSetTextAction())
        field.performTextClearance()
        tap("保存")
        awaitToast("云电脑名称不能为空")
        // An empty name is rejected in the app before any request, so the stored name stays
        // "办公主机".
        assertEquals("办公主机", dev(1001).str("machine_name"))
        field.performTextInput("研发主机")
        tap("保存")
        awaitToast("云电脑名称修改成功")
        compose.waitForText("研发主机")
        assertEquals("研发主机", dev(1001).str("machine_name"))
        // A TY desktop gets an alias (letters, digits, CJK only) through its own endpoint.
        pickGroup("天翼云电脑 (2)")
        cardAction("设计工作站", "改名")
        compose.waitForText("修改别名")
        // The TY group's rename dialog asks for an alias ("修改别名") and has its own checks: the
        // space and "!" in "设计 站!" make it fail.
        field.performTextClearance()
        field.performTextInput("设计 站!")
        tap("保存")
        awaitToast("别名只能包含数字、字母、汉字")
        field.performTextClearance()
        field.performTextInput("设计二号")
        tap("保存")
        awaitToast("别名修改成功")
        compose.waitForText("设计二号")
        // A TY alias is stored as `ty_cloud_info.nickname` on device 1004, not as `machine_name`.
        assertEquals("设计二号", dev(1004).obj("ty_cloud_info").str("nickname"))
    }

    @Test
    fun renewPicksPackagePreviewsPriceAndPaysWithBalance() {
        openCloud()
        // End time before renewal; a 30-day package must move it forward by exactly 30 × DAY.
        val end = dev(1001).long("end_time")
        cardAction("办公主机", "续费")
        // The current package (季付) is preselected: 109.00 + 50 GB disk for 90 days.
        compose.waitForText("¥154.00")
        tap("月付 ¥39.90")
        // Monthly is 39.90 plus 15.00 for the same 50 GB disk over 30 days; that is the 45.00
        // charged for 90 days divided by three.
        compose.waitForText("¥54.90")
        tap("云豆支付")
        // The pay button turns enabled only after a payment method is chosen and the price preview
        // is back.
        awaitEnabled("立即支付")
        tap("立即支付")
        awaitToast("续费成功")
        // 268.50 − 54.90 = 213.60: only the monthly total is taken from the 云豆 balance.
        assertEquals("213.60", balance)
        assertEquals(end + 30 * DAY, dev(1001).long("end_time"))
        // Renewing with another package also switches the device to it; 1011 is the monthly
        // package tapped above.
        assertEquals(1011, dev(1001).int("package_id"))
    }

    @Test
    fun renewWithWechatOrAlipayLeavesOrderUnpaid() {
        openCloud()
        val end = dev(1002).long("end_time")
        for (method in listOf("微信支付", "支付宝支付")) {
            // Device 1002 ("华东一区") is renewed twice, once with each method; a fresh dialog is
            // opened on each pass.
            cardAction("华东一区", "续费")
            awaitEnabled("立即支付")
            tap(method)
            tap("立即支付")
            // Waits until both the pay button and its busy label are gone, which means the dialog
            // is closed and the next pass can open a new one.
            compose.waitUntil(30_000) { compose.screenTexts().none { it == "立即支付" || it == "支付中..." } }
        }
        // The WeChat pay route leaves a toast when WeChat is not installed on the test device.
        awaitToast("请先安装微信")
        assertFalse(ShadowToast.showedToast("续费成功"))
        val renews = st.orders.filter { it.str("kind") == "renew" }
        // One renew order per method, in the order they were tapped. Both stay unpaid, so the
        // balance and the end time do not change.
        assertEquals(listOf("wechat", "alipay"), renews.map { it.str("pay_method") })
        assertTrue(renews.all { it.str("pay_status") == "unpaid" })
        assertEquals("268.50", balance)
        assertEquals(end, dev(1002).long("end_time"))
    }

    @Test
    fun addDiskPreviewsSizesRejectsOverLimitAndChecksOut() {
        openCloud()
        cardAction("办公主机", "加盘")
        compose.waitForText("扩容数据盘")
        // The dialog opens with a price already shown for the default size.
        compose.waitForText("¥60.00")
        // 50 GB + 500 GB is over the product's 500 GB limit: no price, nothing to pay.
        tap("500G", last = true)
        awaitToast("数据盘总容量不能超过 500 GB")
        // An over-limit size clears the price, so the pay button stays disabled.
        assertFalse(enabled("立即支付"))
        tap("200G", last = true)
        compose.waitForText("¥120.00")
        tap("云豆支付")
        awaitEnabled("立即支付")
        tap("立即支付")
        awaitToast("加购成功")
        // 50 GB + 200 GB = 250 GB, and the balance goes from 268.50 to 148.50 after the 120.00
        // charge.
        assertEquals(250, dev(1001).int("data_disk_gb"))
        assertEquals("148.50", balance)
    }

    @Test
    fun refundPreviewsThenApplies_nonRefundableOrderOnlyTellsWhy() {
        openCloud()
        cardAction("华东一区", "更多")
        compose.waitForText("申请退订")
        tap("申请退订")
        // Device 1002 was paid for outside the balance, so its refund only shows a toast and no
        // confirm dialog opens.
        awaitToast("微信/支付宝订单请联系客服办理退订")
        assertFalse(shown("确认退订"))
        cardAction("办公主机", "更多")
        compose.waitForText("申请退订")
        tap("申请退订")
        compose.waitForText("确认退订")
        compose.awaitAnswers()
        // Device 1001's preview shows the package price ¥109.00 along with an expected refund
        // line.
        assertTrue(shown("¥109.00") && shown("预计退款"))
        tap("确认退订")
        // Prefix match, because the success toast carries more text after "退订成功".
        awaitToast("退订成功", prefix = true)
        assertEquals("refunded", dev(1001).str("_status"))
        // The refund adds to the balance, so it ends above the starting 268.50; the exact amount
        // is not checked.
        assertTrue(balance!!.toBigDecimal() > "268.50".toBigDecimal())
        // A refunded device leaves the list.
        compose.waitUntil(30_000) { !shown("办公主机") }
    }

    @Test
    fun allocateToYdAccountAndToYdPhoneAccount() {
        // Removing the phone account fields makes device 1006 unallocated, so its "分配" dialog
        // offers a phone account.
        dev(1006).obj("yd_phone_info").apply { remove("phone_account_id"); remove("user_account") }
        openCloud()
        cardAction("华东一区", "分配")
        compose.waitForText("分配移动云账号")
        // Picks an account by its label as listed in the dialog; the confirm button is enabled
        // only after a choice.
        tap("sm10001_02（sm10001_02）")
        awaitEnabled("确认分配")
        tap("确认分配")
        awaitToast("分配成功")
        assertEquals("allocated", dev(1002).str("alloc_status"))
        // Allocation writes the chosen account's user id into `yd_info` on the server record.
        assertEquals("ydu_1c9e77", dev(1002).obj("yd_info").str("yd_user_id"))
        pickGroup("云手机 (1)")
        cardAction("挂机手机", "分配")
        // The phone account dialog shows its account label without a tap here, and confirm becomes
        // enabled without any pick.
        compose.waitForText("云手机账号1")
        awaitEnabled("确认分配")
        // The first allocation already showed "分配成功", and `showedToast` would match that old
        // toast, so the history is cleared first.
        ShadowToast.reset()
        tap("确认分配")
        awaitToast("分配成功")
        assertEquals(601, dev(1006).obj("yd_phone_info").int("phone_account_id"))
    }

    @Test
    fun selfRebuildAndRebootConfirmThenCoolDownRemoteEntry() {
        openCloud()
        cardAction("游戏主机", "重置")
        compose.waitForText("确认重置（")
        // The confirm label starts as "确认重置（…" and is disabled; exact "确认重置" is awaited next, so
        // it is enabled only once the label drops its suffix.
        assertTrue(compose.onAllNodes(hasText("确认重置（", substring = true) and isEnabled()).fetchSemanticsNodes().isEmpty())
        awaitEnabled("确认重置")
        tap("确认重置")
        awaitToast("重置指令已提交")
        // `_op` on the server record marks the running operation; the app reads it and turns the
        // card's actions off.
        assertEquals("rebuilding", dev(1003).str("_op"))
        // While the device is busy, both the remote entry and the reset action stay disabled.
        compose.waitUntil(30_000) { !enabled("进入") && !enabled("重置") }
        pickGroup("天翼云电脑 (2)")
        cardAction("设计工作站", "更多")
        compose.waitForText("重启")
        tap("重启")
        compose.waitForText("确认重启")
        tap("确认重启")
        awaitToast("重启指令已提交")
        assertEquals("rebooting", dev(1004).str("_op"))
        compose.waitUntil(30_000) { !enabled("进入") }
    }

    private fun ActivityScenario<MainActivity>.webView(): WebView? {
        var found: WebView? = null
        fun walk(v: View) {
            // Depth-first walk over the view tree; if there are several WebViews, the last one
            // reached wins.
            if (v is WebView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        // `onActivity` runs the walk on the main thread and returns only once it is done, so
        // `found` is set before the return.
        onActivity { walk(it.window.decorView) }
        return found
    }

    @Test
    fun remoteDesktopLoadsPageWithSessionAndClosingReturnsToList_busyDeviceOnlyAsksToWait() {
        val scenario = openCloud()
        // `_op` with an `_op_until` a minute ahead makes device 1003 busy, so "进入" only shows a
        // wait toast and opens no WebView.
        dev(1003)["_op"] = "rebooting"
        dev(1003)["_op_until"] = System.currentTimeMillis() + 60_000
        cardAction("游戏主机", "进入")
        awaitToast("请稍后，正在准备系统中")
        assertNull(scenario.webView())
        // Removing only `_op_until` is enough for the next entry to open the remote desktop while
        // `_op` stays set.
        dev(1003).remove("_op_until")
        cardAction("游戏主机", "进入")
        // Polls until the WebView exists and has loaded HTML through `loadDataWithBaseURL`, not
        // through a URL.
        compose.waitUntil(30_000) { scenario.webView()?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        val web = scenario.webView()!!
        val load = shadowOf(web).lastLoadDataWithBaseURL
        val origin = RemoteDesktopLaunch.RemoteAssetOrigin + "/assets/ty-self-remote/"
        assertEquals(origin + "bootstrap.html", load.baseUrl)
        // The HTML holds the URLs JSON-escaped with `\/`, so the slashes are restored before the
        // regex runs.
        val data = load.data.replace("\\/", "/")
        // The page URL needs the device's remote id, a 32-hex-digit `st` value and the H264 codec,
        // all under the asset origin.
        val page = Regex("\"(${Regex.escape(origin)}yd-self-remote\\.html\\?device=ydself-dev-1003&st=[0-9a-f]{32}&codec=H264)\"")
            .find(data)!!.groupValues[1]
        // The bootstrap also carries the close URL and the session token, which the page uses to
        // return and to sign in.
        assertTrue(data.contains(RemoteDesktopLaunch.RemoteCloseUrl) && data.contains(ServiceLocator.session.token!!))
        // The asset loader serves the page and its script from the app's assets.
        val client = shadowOf(web).webViewClient
        // Calls the client's interception as the WebView would and reads the body; a null response
        // becomes an empty string.
        fun serve(url: String) = client.shouldInterceptRequest(web, request(url))?.data?.reader()?.readText().orEmpty()
        assertTrue(serve(page).contains("remote-page.js"))
        assertTrue(serve(origin + "remote-page.js").contains("tyself_remote_return_url"))
        // The page's close goes to the return URL; the app leaves the remote desktop.
        scenario.onActivity { assertTrue(client.shouldOverrideUrlLoading(web, request(RemoteDesktopLaunch.RemoteCloseUrl))) }
        compose.waitForText("游戏主机")
        assertNull(scenario.webView())
    }

    /**
     * A minimal GET request for the main frame, with no headers, gesture or redirect, is all the
     * client's handlers read in these tests.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
