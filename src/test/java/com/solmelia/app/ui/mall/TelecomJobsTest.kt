/*
 * Buys Tianyi products through routes opened from the home popup, then reads the balance and the
 * newest order through the helpers shared with the mall tests. The desktop test clears the seeded
 * user's ctcc_account in the backend state, so the first payment is refused until the profile
 * dialog saves a valid account. Prices in the pay labels double as checks of the computed totals.
 */
package com.solmelia.app.ui.mall

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Tianyi desktop and manual host purchases, opened from a site link on the home popup. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class TelecomJobsTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun buyTelecomDesktop_profileDialogThenCreatesUserAndDesktop() {
        // Without ctcc_account the first payment asks the user to complete the profile.
        backendState.users.first()["ctcc_account"] = null
        compose.openFromHomePopup("native://buy_telecom")
        compose.waitForText("默认组织（广州）")
        compose.tap("天翼云电脑·进阶型 4核8G")
        compose.tap("上海二区")
        // The organisation label follows the chosen zone, 广州 by default and 上海 after 上海二区.
        compose.waitForText("默认组织（上海）")
        compose.tap("云豆支付 ¥69.00")
        compose.awaitToast("请先完善天翼资料")
        compose.waitForText("完善天翼资料")
        // abc falls short of the 6-24 character rule, so saving is refused with a toast.
        field(0, "abc")
        compose.tap("保存")
        compose.awaitToast("天翼账号需为 6-24 位字母或数字")
        field(0, "solmelia009")
        compose.tap("保存")
        compose.awaitToast("资料已保存")
        assertEquals("solmelia009", runBlocking { ServiceLocator.userRepository.getUserInfo().ctccAccount })
        // No Tianyi user in this pool yet: it is created and polled before the desktop.
        compose.tap("云豆支付 ¥69.00")
        compose.waitForText("天翼云电脑已提交开通")
        compose.tap("完成")
        backOnTianyiCloudTab()
        // The seeded balance of 268.50, less 69.00, leaves 199.50.
        assertEquals("199.50", balance())
    }

    @Test
    fun manualPurchase_priceFollowsQuantityAndBalancePays() {
        compose.openFromHomePopup("native://ty-manual-purchase")
        compose.waitForText("立即支付 ¥89.00")
        compose.tap("季付 ¥249.00")
        compose.tap("上海资源池")
        compose.tap("Ubuntu 22.04")
        compose.tap("+")
        compose.tap("云豆支付")
        // Quarterly ¥249.00 times quantity 2 gives ¥498.00, which is more than the balance, so the
        // notice appears.
        compose.waitForText("立即支付 ¥498.00")
        compose.waitForText("云豆余额不足，请切换支付方式")
        compose.tap("月付 ¥89.00")
        // Monthly ¥89.00 times 2 gives ¥178.00. Tapping by this label also checks the total.
        compose.tap("立即支付 ¥178.00")
        compose.awaitToast("开通成功")
        backOnTianyiCloudTab()
        // 268.50 less 178.00 leaves 90.50.
        assertEquals("90.50", balance())
        val order = latestOrder()
        assertEquals("天翼云主机·4核8G（人工开通）" to "paid", order.productName to order.payStatus)
    }

    /** Success returns to the main screen's cloud tab, on the Tianyi group. */
    private fun backOnTianyiCloudTab() = compose.waitUntil(30_000) { compose.screenTexts().containsAll(listOf("我的", "天翼云电脑")) }

    /**
     * Picks a text field by its position among all editable nodes.
     */
    private fun field(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
}
