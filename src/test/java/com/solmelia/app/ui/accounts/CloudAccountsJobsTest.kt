package com.solmelia.app.ui.accounts

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.TestBackend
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

/** The backend stand-in's live state (for setting up and checking what the app sent). */
internal fun backendState(): State =
    TestBackend.stub.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(TestBackend.stub) as State

/** From the program's start: the "我的" tab asks to log in; the seeded user logs in and the tab opens. */
internal fun ComposeTestRule.loginToProfile() {
    launchMain()
    waitForText("我的")
    onAllNodesWithText("我的")[0].performClick()
    waitForText("欢迎登录")
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextInput("13800000000")
    fields[1].performTextInput("Passw0rd!")
    onNode(isToggleable()).performClick()
    onNode(hasText("登录") and hasClickAction()).performClick()
    waitUntil(20_000) { screenTexts().none { it == "欢迎登录" } }
    onAllNodesWithText("我的")[0].performClick()
    waitForText("云账号管理")
}

internal fun ComposeTestRule.fill(vararg values: String) {
    val fields = onAllNodes(hasSetTextAction())
    values.forEachIndexed { i, v -> fields[i].performTextInput(v) }
}

/** Waits until a toast with [text] has shown (idling lets network answers reach the main thread). */
internal fun ComposeTestRule.waitForToast(text: String) = try {
    waitUntil(10_000) { waitForIdle(); ShadowToast.showedToast(text) }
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
        compose.onNodeWithText("云账号管理").performClick()
        compose.waitForText("sm10001_02")
        compose.onNodeWithText("创建移动云电脑账号").performClick()
        compose.waitForText("手机号（选填）")
        // A mobile that is too short stays in the dialog with a message; nothing is sent.
        compose.fill("1371234567", "new@example.com")
        compose.onNodeWithText("确认").performClick()
        compose.waitForToast("请输入正确的手机号")
        assertEquals(2, mine(backendState().ydAccounts).size)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("8")
        compose.onNodeWithText("确认").performClick()
        compose.waitForText("创建成功", 30_000)
        compose.onNodeWithText("完成").performClick()
        compose.waitForText("sm10001_03")
        val created = mine(backendState().ydAccounts)
        assertEquals(3, created.size)
        assertEquals("13712345678", created.last()["mobile"])
        assertEquals("new@example.com", created.last()["mail"])
        assertTrue(compose.screenTexts().contains("new@example.com"))
    }

    /** A create the server refuses ends the progress dialog as failed, with the server's message. */
    @Test
    fun ydAccountCreateRefusedShowsFailure() {
        compose.loginToProfile()
        compose.onNodeWithText("云账号管理").performClick()
        compose.waitForText("sm10001_02")
        compose.onNodeWithText("创建移动云电脑账号").performClick()
        compose.waitForText("手机号（选填）")
        compose.fill("12345678901")
        compose.onNodeWithText("确认").performClick()
        compose.waitForText("创建失败", 60_000)
        compose.waitForText("手机号格式不正确")
        compose.onNodeWithText("我知道了").performClick()
        compose.waitUntil(5_000) { compose.screenTexts().none { it == "创建失败" } }
        assertEquals(2, mine(backendState().ydAccounts).size)
    }

    /** Job 2, reached from the cloud tab's menu: a phone account is created with an email. */
    @Test
    fun ydPhoneAccountListAndCreateFromCloudMenu() {
        compose.loginToProfile()
        compose.onAllNodesWithText("云电脑")[0].performClick()
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNodeWithText("云账号管理").performClick()
        compose.waitForText("创建移动云电脑账号")
        compose.onNodeWithText("移动云手机").performClick()
        compose.waitForText("ydp_10001_a1")
        compose.onNodeWithText("创建移动云手机账号", substring = true).performClick()
        compose.waitForText("邮箱（必填）")
        compose.fill("phone-at-example")
        compose.onNodeWithText("确认").performClick()
        compose.waitForToast("请输入正确的邮箱")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(".com@example.com")
        compose.onNodeWithText("确认").performClick()
        compose.waitForText("创建成功", 30_000)
        compose.onNodeWithText("完成").performClick()
        compose.waitForText("云手机账号2")
        assertEquals("phone-at-example.com@example.com", mine(backendState().ydPhoneAccounts).last()["email"])
    }

    /** Job 3: with no TY account the user creates one (an empty email is refused first), then syncs it. */
    @Test
    fun tyAccountCreateThenSync() {
        backendState().tyAccounts.clear()
        compose.loginToProfile()
        compose.onNodeWithText("云账号管理").performClick()
        compose.waitForText("天翼云电脑")
        compose.onNodeWithText("天翼云电脑").performClick()
        compose.waitForText("暂无天翼云账号")
        compose.onNodeWithText("创建天翼云账号").performClick()
        compose.waitForText("邮箱（必填）")
        compose.onNodeWithText("确认").performClick()
        compose.waitForToast("请填写邮箱")
        compose.fill("ty-new@example.com")
        compose.onNodeWithText("确认").performClick()
        // The stand-in makes the account ready only on sync, so the create ends as still processing.
        compose.waitForText("创建处理中", 120_000)
        compose.onNodeWithText("我知道了").performClick()
        compose.waitForText("ty-new@example.com")
        compose.onNodeWithText("同步账号").performClick()
        compose.waitForText("缺失资源池账号已补建完成", 30_000)
        assertTrue(backendState().tyAccounts.single()["pub_user_oid"].toString().isNotBlank())
    }
}
