package com.solmelia.app.ui.mall

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.waitForText
import com.solmelia.app.ui.telecom.BuyTelecomScreen
import com.solmelia.app.ui.telecom.TyManualPurchaseScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Jobs 4-5 of the mall issue. No menu, tab or site link of the app leads to "buy_telecom" or
 * "ty_manual_purchase" (SiteUrlNavigator knows neither), so each screen is hosted as AppNavHost
 * hosts it, for the seeded user logged in through the app's repository.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class TelecomJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private var finished = false

    @Test
    fun buyTelecomDesktop_profileDialogThenCreatesUserAndDesktop() {
        backendState.users.first()["ctcc_account"] = null
        host { BuyTelecomScreen(onBack = {}, onSuccess = { finished = true }) }
        compose.waitForText("默认组织（广州）")
        compose.tap("天翼云电脑·进阶型 4核8G")
        compose.tap("上海二区")
        compose.waitForText("默认组织（上海）")
        compose.tap("云豆支付 ¥69.00")
        compose.awaitToast("请先完善天翼资料")
        compose.waitForText("完善天翼资料")
        field(0, "abc")
        compose.tap("保存")
        compose.awaitToast("天翼账号需为 6-24 位字母或数字")
        field(0, "solmelia009")
        compose.tap("保存")
        compose.awaitToast("资料已保存")
        assertEquals("solmelia009", runBlocking { ServiceLocator.userRepository.getUserInfo().ctccAccount })
        // No Tianyi user in this pool yet: it is created and polled before the desktop.
        compose.tap("云豆支付 ¥69.00")
        compose.waitForText("天翼云电脑已提交开通", 20_000)
        compose.tap("完成")
        compose.waitUntil(5_000) { compose.waitForIdle(); finished }
        assertEquals("199.50", balance())
    }

    @Test
    fun manualPurchase_priceFollowsQuantityAndBalancePays() {
        host { TyManualPurchaseScreen(onBack = {}, onNavigateToTianyiCloud = { finished = true }) }
        compose.waitForText("立即支付 ¥89.00")
        compose.tap("季付 ¥249.00")
        compose.tap("上海资源池")
        compose.tap("Ubuntu 22.04")
        compose.tap("+")
        compose.tap("云豆支付")
        compose.waitForText("立即支付 ¥498.00")
        compose.waitForText("云豆余额不足，请切换支付方式")
        compose.tap("月付 ¥89.00")
        compose.tap("立即支付 ¥178.00")
        compose.awaitToast("开通成功")
        compose.waitUntil(5_000) { compose.waitForIdle(); finished }
        assertEquals("90.50", balance())
        val order = latestOrder()
        assertEquals("天翼云主机·4核8G（人工开通）" to "paid", order.productName to order.payStatus)
    }

    private fun host(content: @Composable () -> Unit) {
        loginSeededUser()
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
    }

    private fun field(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
}
