/*
 * Tests the rules under the home screen without any UI: popup frequency, mapping site links to
 * in-app actions, building activity page URLs, and the free-trial gate. Popup times use fixed
 * instants at 10:00 in Asia/Shanghai, and the popup checks take that zone as a parameter. The
 * free-trial test edits the backend's `freeTrial` record and creates `HomeViewModel` and
 * `FreeTrialViewModel` directly. It collects their flows on the main dispatcher and runs
 * Robolectric's main looper until each result arrives.
 */
package com.solmelia.app.ui.home

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solmelia.app.data.remote.dto.SitePopup
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.TestBackend
import com.solmelia.app.ui.freetrial.FreeTrialPagePhase
import com.solmelia.app.ui.freetrial.FreeTrialViewModel
import com.solmelia.app.ui.navigation.MainTab
import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.navigation.SiteUrlAction
import com.solmelia.app.ui.navigation.appWebViewNavTop
import com.solmelia.app.ui.navigation.appendAppWebViewParams
import com.solmelia.app.ui.navigation.parseSiteUrlAction
import com.solmelia.app.ui.navigation.promoteHashTicketToQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.backend.State
import stubs.backend.objs
import java.time.ZoneId
import java.time.ZonedDateTime

/** Rules the home jobs rest on: popup frequency, site link targets, activity URLs, the free-trial gate. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    @get:Rule
    val env = AppEnvRule()

    private val zone = ZoneId.of("Asia/Shanghai")
    /**
     * A fixed 10:00 in Asia/Shanghai keeps every date in the middle of its day, so the zone
     * decides the calendar date without any rounding at midnight.
     */
    private fun at(y: Int, m: Int, d: Int) = ZonedDateTime.of(y, m, d, 10, 0, 0, 0, zone).toInstant().toEpochMilli()

    @Test
    fun popupShowsAsOftenAsItsFrequencySays() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Each case checks that the popup is eligible at `first`, marks it shown then, and returns
        // whether it is eligible again at `later`.
        fun shownAgain(freq: String?, first: Long, later: Long, id: Int? = freq.hashCode()): Boolean {
            // The id defaults to the frequency string's hash (0 for null), so each case stores its
            // mark under its own key and no case sees another's.
            val p = SitePopup(id = id, frequency = freq)
            assertTrue(isPopupEligible(ctx, p, first, zone))
            markPopupShown(ctx, p, first, zone)
            return isPopupEligible(ctx, p, later, zone)
        }
        assertEquals(false, shownAgain("daily", at(2025, 3, 4), at(2025, 3, 4)))
        // Frequency names are matched without regard to case.
        assertEquals(true, shownAgain("Daily", at(2025, 3, 4), at(2025, 3, 5)))
        // ISO week: Mon 2024-12-30 and Sun 2025-01-05 are one week; Mon 2025-01-06 is the next.
        assertEquals(false, shownAgain("weekly", at(2024, 12, 30), at(2025, 1, 5)))
        assertEquals(true, shownAgain("WEEKLY", at(2024, 12, 30), at(2025, 1, 6)))
        assertEquals(false, shownAgain("monthly", at(2025, 3, 1), at(2025, 3, 31)))
        // A month boundary is crossed even one day later: shown on 3-31, the popup is eligible
        // again on 4-1.
        assertEquals(true, shownAgain("Monthly", at(2025, 3, 31), at(2025, 4, 1)))
        // "once" stays blocked even a year later.
        assertEquals(false, shownAgain("once", at(2025, 3, 1), at(2026, 3, 1)))
        assertEquals(true, shownAgain("every", at(2025, 3, 1), at(2025, 3, 1)))
        assertEquals(true, shownAgain(null, at(2025, 3, 1), at(2025, 3, 1)))
        // A popup with no id is eligible again at once, even with "once".
        assertEquals(true, shownAgain("once", at(2025, 3, 1), at(2025, 3, 1), id = null))
    }

    @Test
    fun siteLinksMapToTabsRoutesAndWebViews() {
        val cases = mapOf(
            " " to SiteUrlAction.Ignore,
            "/pages/mall/mall" to SiteUrlAction.SelectTab(MainTab.MALL),
            "native://profile" to SiteUrlAction.SelectTab(MainTab.PROFILE),
            "pages/login/login" to SiteUrlAction.Login,
            "/pages/free-trial/free-trial" to SiteUrlAction.Navigate("free_trial"),
            "https://h5.example/#/pages/activity-detail/activity-detail?article_id=11" to SiteUrlAction.Navigate("article_detail/11"),
            "native://recharge?amount=50" to SiteUrlAction.Navigate("recharge?amount=50"),
            "/pages/tutorial-detail/tutorial-detail?id=7" to SiteUrlAction.Navigate("tutorial_detail/7"),
            "native://article_detail?id=12" to SiteUrlAction.Navigate("article_detail/12"),
            "/pages/mall-order/mall-order?product_id=101&package_id=1013&group_id=1" to
                SiteUrlAction.Navigate("mall_order/101?package_id=1013&group_id=1"),
            "/pages/mall-order/mall-order?name=x" to SiteUrlAction.Unsupported,
            "/pages/service-web/service-web?url=https%3A%2F%2Fkf.example%2Fchat" to SiteUrlAction.OpenExternal("https://kf.example/chat"),
            "/pages/nowhere/nowhere" to SiteUrlAction.Unsupported,
            "https://h5.example/promo?a=1" to SiteUrlAction.Navigate(Routes.webView("https://h5.example/promo?a=1")),
        )
        // The URL is the assert message, so a failure names the link that mapped wrongly.
        for ((url, want) in cases) assertEquals(url, want, parseSiteUrlAction(url))
    }

    @Test
    fun activityUrlCarriesTicketInQueryAndAppParams() {
        val navTop = appWebViewNavTop(statusBarHeightPx = 72, density = 3f)
        // 72 px at density 3 is 24 dp; the expected `navTop` is 68.
        assertEquals(68, navTop)
        val hashed = promoteHashTicketToQuery("https://h5.example/app/#/checkin?ticket=t 1")
        // The ticket in the hash route is copied into the real query with the space encoded as
        // %20, and the hash part stays as it was.
        assertEquals("https://h5.example/app/?ticket=t%201#/checkin?ticket=t 1", hashed)
        assertEquals(
            "https://h5.example/app/?ticket=t%201&from=app&navTop=68#/checkin?ticket=t 1&from=app&navTop=68",
            appendAppWebViewParams(hashed, navTop),
        )
        // A ticket already in the query stays; a repeated param is replaced, not doubled.
        assertEquals("https://h.example/p?ticket=a#/x?ticket=b", promoteHashTicketToQuery("https://h.example/p?ticket=a#/x?ticket=b"))
        // The existing `navTop` is replaced in place while `x` keeps its spot, and `from=app` is
        // added at the end.
        assertEquals("https://h.example/p?navTop=50&x=2&from=app", appendAppWebViewParams("https://h.example/p?navTop=1&x=2", 50))
    }

    private val backendState: State
        get() = TestBackend.stub.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(TestBackend.stub) as State

    private fun awaitMain(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Runs main-looper tasks until `cond` holds, because coroutines on `Dispatchers.Main` run
        // only when the Robolectric looper is idled; the limit is 10 s.
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun freeTrialGateAndPageFollowTheServerInfo() {
        runBlocking { ServiceLocator.authRepository.login("13800000000", "Passw0rd!") }
        val ft = backendState.freeTrial
        // With the trial turned off on the server, a home click gives only the message "敬请期待" and
        // no effect.
        ft["enabled"] = false
        val home = HomeViewModel()
        val seen = mutableListOf<Any>()
        // The collectors run on the main dispatcher, so they only receive values while the loop in
        // `awaitMain` idles the looper.
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        scope.launch { home.messages.collect { seen += it } }
        scope.launch { home.effects.collect { seen += it } }
        home.onFreeTrialClick()
        awaitMain { seen.isNotEmpty() }
        assertEquals(listOf<Any>("敬请期待"), seen)

        // Builds a new page view model, refreshes it and waits until it leaves Loading, so each
        // phase reflects the backend's current `freeTrial` record.
        fun phase(): FreeTrialViewModel = FreeTrialViewModel().also { vm ->
            vm.refresh()
            awaitMain { vm.state.value.phase != FreeTrialPagePhase.Loading }
        }
        assertEquals(FreeTrialPagePhase.Disabled, phase().state.value.phase)
        ft["enabled"] = true
        ft["channels"] = mutableListOf("h5")
        // The trial is on but the "app" channel is not listed, so the page shows ChannelClosed.
        assertEquals(FreeTrialPagePhase.ChannelClosed, phase().state.value.phase)
        ft["channels"] = mutableListOf("app")
        // The second machine loses both id fields and is left out, so only machine A shows.
        ft.objs("machines")[1].apply { remove("id"); remove("machine_id") }
        val ready = phase().state.value
        assertEquals(FreeTrialPagePhase.Ready, ready.phase)
        assertEquals(listOf("体验机 A（北京一区）"), ready.machines.map { it.title })
        // The same HomeViewModel, with the trial now on and open to "app", now emits a navigation
        // effect to the free-trial route.
        home.onFreeTrialClick()
        awaitMain { seen.size > 1 }
        assertEquals(HomeEffect.Navigate("free_trial"), seen[1])
        // Cancels the scope so the collectors end with the test.
        scope.cancel()
    }
}
