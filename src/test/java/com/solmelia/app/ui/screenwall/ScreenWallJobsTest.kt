/*
 * Drives the screen wall tab end to end under Robolectric. openWall logs in through
 * ServiceLocator.authRepository, launches MainActivity and switches to the wall tab. Each test
 * then taps Compose nodes by text or content description and checks the screen texts, the latest
 * toast and what ScreenWallStore persisted. A preview tile is found as a WebView in the activity's
 * view tree that carries the ScreenWallJsBridgeName interface. The tests play the page's side by
 * calling that bridge's report for id 1004, and read the app's side back from every script the
 * RecordingWebView shadow kept. Every wait is capped at 30 seconds, because the app fetches data
 * and applies WebView state asynchronously.
 */
package com.solmelia.app.ui.screenwall

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solmelia.app.MainActivity
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.awaitAnswers
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Screen wall jobs from the program's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi", shadows = [ScreenWallJobsTest.RecordingWebView::class])
class ScreenWallJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    /**
     * env is the outer rule, so it is in place before the compose rule starts and is torn down
     * only after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /** Keeps every script a WebView was asked to run (the plain shadow keeps only the last). */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        // One list per shadow, and so per WebView. It is never cleared, so the checks on it see
        // that WebView's whole history.
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            // Delegating after recording keeps the base shadow's own bookkeeping of the script.
            super.evaluateJavascript(script, callback)
        }
    }

    @Test
    fun addsOnlyReadyDevicesFromGroupAndKeepsWallAcrossRestart() {
        var scenario = openWall()
        tap("添加云电脑")
        // The add dialog lists devices only after the app's data has arrived, so this waits for
        // the one offered desktop.
        compose.waitForText("设计工作站")
        // Only the group holding a desk-ready self-built desktop is offered, with that desktop
        // alone: not 1003 (self-built, not ready) nor 1005 (not self-built).
        val texts = compose.screenTexts()
        assertTrue(texts.contains("天翼云电脑"))
        assertFalse(texts.any { it == "移动云电脑" || it == "游戏主机" || it == "办公桌面-TY" })
        tap("添加")
        // With nothing picked, "添加" only raises a toast and keeps the dialog open, so the next
        // taps still find the desktop.
        compose.waitForToast("请至少选择一台云电脑")
        tap("设计工作站")
        tap("添加")
        compose.waitUntil(30_000) { scenario.previewWebView() != null }
        // The store holds exactly one item, 1004, which is the desktop that was picked.
        assertEquals(listOf(1004), store().loadItems().map { it.instanceId })

        scenario.close()
        // The wall is rebuilt from ScreenWallStore on the fresh launch, so the tile and its
        // preview come back.
        scenario = openWall()
        compose.waitForText("设计工作站")
        compose.waitUntil(30_000) { scenario.previewWebView() != null }
        // Once the wall has a tile, the add entry is reached by its content description rather
        // than by visible text.
        tapDescribed("添加云电脑")
        compose.waitForText("已在屏幕墙中")
    }

    @Test
    fun tileSelectsFollowsBridgeReportsOpensRemoteDesktopAndIsRemoved() {
        val scenario = openWall()
        val webView = addDesignStation(scenario)
        // Tapping the tile's status text selects it, and the count "已选 1" confirms the selection.
        tap("连接中...")
        compose.waitForText("已选 1")
        // A failure the page reports shows its message; a later "connected" clears it, and once
        // connected a mere "connecting" report is ignored.
        webView.report("""{"status":"failed","errorMsg":"画面加载超时"}""")
        compose.waitForText("画面加载超时")
        webView.report("""{"status":"connected","hasVideo":true}""")
        compose.waitUntil(30_000) { compose.screenTexts().none { it == "画面加载超时" } }
        webView.report("""{"status":"connecting"}""")
        compose.waitForIdle()
        assertTrue(compose.screenTexts().none { it == "连接中..." })

        // The preview's current load is kept, so that a later reload can be told apart from it.
        val previewLoad = Shadow.extract<ShadowWebView>(webView).lastLoadDataWithBaseURL.data
        tapDescribed("远程桌面")
        // The remote desktop is a separate WebView whose load names device dsk-ty-9a8b7c without
        // preview=1, which distinguishes it from the tile's preview page.
        await {
            scenario.webViews().any {
                val data = Shadow.extract<ShadowWebView>(it).lastLoadDataWithBaseURL?.data.orEmpty()
                "remote.html?device=dsk-ty-9a8b7c" in data && "preview=1" !in data
            }
        }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back on the wall the preview reconnects; the page then reports the host offline: the
        // tile leaves the selection, shows the message and can no longer open remotely.
        await { scenario.previewWebView()?.let { Shadow.extract<ShadowWebView>(it).lastLoadDataWithBaseURL?.data } !in listOf(null, previewLoad) }
        scenario.previewWebView()!!.report("""{"status":"failed","errorCode":"HOST_OFFLINE","errorMsg":"主机离线"}""")
        compose.waitForText("主机离线")
        // No text starting with "已选" means the selection count is gone entirely, not just lowered
        // to zero.
        assertTrue(compose.screenTexts().none { it.startsWith("已选") })
        tapDescribed("远程桌面")
        compose.waitForToast("请稍后，正在准备系统中")
        tapDescribed("移出屏幕墙")
        compose.waitForText("屏幕墙还没有云电脑")
        assertTrue(store().loadItems().isEmpty())
    }

    @Test
    fun sheetsSetColumnsAndResolutionForTheWall() {
        var scenario = openWall()
        // With nothing selected the quick sheet says so and an action opens no dialog.
        tap("快捷操作")
        compose.waitForText("先点选在线的云电脑，再执行操作")
        tap("发送网址")
        compose.waitForToast("请先选中在线云电脑")
        // The dialog title never appears, which shows that the quick action stopped at the toast.
        assertTrue(compose.screenTexts().none { it == "在选中的云电脑上打开" })

        val webView = addDesignStation(scenario)
        // "2 列" is the columns control as first shown; tapping it opens the sheet, and "3 列" picks
        // the new value.
        tap("2 列")
        tap("3 列")
        // The sheet title "每行列数" disappears once a pick closes the sheet.
        compose.waitUntil(30_000) { compose.screenTexts().none { it == "每行列数" } }
        assertEquals(3, store().loadCols())
        tap("快捷操作")
        tap("切换分辨率")
        compose.waitForText("预览分辨率")
        tap("1920x1080")
        compose.waitUntil(30_000) { compose.screenTexts().none { it == "预览分辨率" } }
        assertEquals("1920x1080", store().loadResolutionId())
        // The chosen resolution reaches the live preview as a setResolution script carrying 1920
        // by 1080.
        assertTrue(webView.scripts().any { "setResolution({\"widthPixels\":1920,\"heightPixels\":1080" in it })

        scenario.close()
        scenario = openWall()
        // After the restart, both persisted settings are shown again on the wall.
        assertTrue(compose.screenTexts().containsAll(listOf("3 列", "1920x1080")))
    }

    @Test
    fun sendsWebAddressAndClipboardTextToSelectedTiles() {
        val scenario = openWall()
        val webView = addDesignStation(scenario)
        tap("连接中...")
        compose.waitForText("已选 1")
        // Selected but not yet connected: nothing reaches the page.
        quickAction("发送剪贴板文字", "hello")
        compose.waitForToast("所选设备未连接")
        // Not even a rejected action is scripted into the page while the tile is only selected.
        assertTrue(webView.actions().isEmpty())

        webView.report("""{"status":"connected","hasVideo":true}""")
        quickAction("发送网址", "example.com")
        await { ("openUrl" to "https://example.com") in webView.actions() }
        quickAction("发送剪贴板文字", "")
        compose.waitForToast("请输入要粘贴的内容")
        // An empty text is refused with a toast and the dialog stays open, which is why the next
        // line types into it directly.
        assertTrue(webView.actions().none { it.first == "clipboard" })
        compose.onNode(hasSetTextAction()).performTextReplacement("hello")
        tap("发送")
        await { ("clipboard" to "hello") in webView.actions() }
    }

    @Test
    fun leavingTheTabPausesTheComposedWallAndReturningResumesIt() {
        val scenario = openWall()
        val webView = addDesignStation(scenario)
        webView.report("""{"status":"connected","hasVideo":true}""")
        compose.waitUntil(30_000) { compose.screenTexts().none { it == "连接中..." } }
        val firstLoad = Shadow.extract<ShadowWebView>(webView).lastLoadDataWithBaseURL.data
        // The check uses screenWallDisconnectJs() itself, so it matches the exact script the app
        // sends on pause.
        assertTrue(webView.scripts().none { it == screenWallDisconnectJs() })

        // onLast picks the final node with that text, because more than one node can match it.
        compose.onAllNodesWithText("首页").onLast().performClick()
        // The wall stays composed under the home tab, and its previews are disconnected.
        await { webView.scripts().any { it == screenWallDisconnectJs() } }
        // The same WebView instance is still found, so the wall was paused but not disposed.
        assertSame(webView, scenario.previewWebView())

        compose.onAllNodesWithText("屏幕墙").onLast().performClick()
        // Returning reconnects the preview, which shows up as a load different from firstLoad.
        await { Shadow.extract<ShadowWebView>(webView).lastLoadDataWithBaseURL.data != firstLoad }
    }

    /** Taps [text] once the app's answers are in and it shows. */
    private fun tap(text: String) {
        compose.awaitAnswers()
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText fails when more than one node matches, so the text must be unique on
        // screen; the tab taps use onLast instead.
        compose.onNodeWithText(text).performClick()
    }

    private fun tapDescribed(description: String) {
        compose.awaitAnswers()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }

    /** Waits for what the app hands to a WebView: AndroidView applies state in posted tasks. */
    private fun await(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /** Picks [label] on the quick sheet, types [text] into its dialog and sends. */
    private fun quickAction(label: String, text: String) {
        tap("快捷操作")
        tap(label)
        // The dialog appears asynchronously, so this waits until a node that accepts text input
        // exists.
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        tap("发送")
    }

    /** Adds the seed's ready desktop 1004 through the add dialog; returns its preview WebView. */
    private fun addDesignStation(scenario: ActivityScenario<MainActivity>): WebView {
        tap("添加云电脑")
        compose.waitForText("设计工作站")
        tap("设计工作站")
        tap("添加")
        compose.waitUntil(30_000) { scenario.previewWebView() != null }
        // A freshly added tile starts in the connecting state until its page reports a status.
        compose.waitForText("连接中...")
        return scenario.previewWebView()!!
    }

    /** What the page's runtime sends through the JS bridge. */
    private fun WebView.report(payload: String) {
        (Shadow.extract<ShadowWebView>(this).getJavascriptInterface(ScreenWallJsBridgeName) as ScreenWallJsBridge)
            .report("1004", payload)
        // Waiting for idle lets Compose apply the reported status before the caller asserts on it.
        compose.waitForIdle()
    }

    private fun WebView.scripts(): List<String> = Shadow.extract<RecordingWebView>(this).scripts

    /** The quick actions sent to the page, as (id, payload) read back the way JavaScript reads them. */
    private fun WebView.actions(): List<Pair<Any?, Any?>> = scripts().mapNotNull { script ->
        Regex("""p\.action\((".*?"),(.*)\)\}catch""").find(script)?.groupValues?.let {
            JSONTokener(it[1]).nextValue() to JSONTokener(it[2]).nextValue()
        }
    }

    private fun ComposeTestRule.waitForToast(text: String) =
        waitUntil(30_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    private fun openWall(): ActivityScenario<MainActivity> {
        // Logging in before the launch means the app starts with a session and can open the wall.
        runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }
        val scenario = launchMain()
        compose.waitForText("屏幕墙")
        compose.onAllNodesWithText("屏幕墙").onLast().performClick()
        // The wall is ready when it shows either its empty state or the restored tile.
        compose.waitUntil(30_000) { compose.screenTexts().any { it == "屏幕墙还没有云电脑" || it == "设计工作站" } }
        return scenario
    }

    private fun ActivityScenario<MainActivity>.webViews(): List<WebView> {
        val out = mutableListOf<WebView>()
        fun walk(v: View) {
            // A WebView is collected without descending into its children; any other ViewGroup is
            // walked child by child, depth first from the decor view.
            if (v is WebView) out += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        onActivity { walk(it.window.decorView) }
        return out
    }

    private fun ActivityScenario<MainActivity>.previewWebView(): WebView? =
        webViews().firstOrNull { Shadow.extract<ShadowWebView>(it).getJavascriptInterface(ScreenWallJsBridgeName) != null }

    /**
     * A new store over the application context reads back whatever the app persisted.
     */
    private fun store() = ScreenWallStore(ApplicationProvider.getApplicationContext<Context>())
}
