/*
 * Builds the main tabbed screen: a five-tab bottom bar and a content area that shows the screen
 * for the selected index. Every tab change goes through tryNavigateToTab, whether it comes from a
 * bar tap, a home or cloud callback, or a request posted through MainTabCoordinator. That function
 * sends logged-out users to login for indices 1–4 and routes the mall through the realname gate.
 * selectedTab, pendingMallGroupId and keepScreenWallAlive are saveable state shared by the effects
 * and callbacks. The screen wall is drawn outside the when block, so it can stay composed, nearly
 * transparent and underneath the current tab, for about a minute after leaving it.
 */
package com.solmelia.app.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solmelia.app.R
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.cloud.CloudScreen
import com.solmelia.app.ui.home.HomeScreen
import com.solmelia.app.ui.mall.MallScreen
import com.solmelia.app.ui.navigation.MainTab
import com.solmelia.app.ui.navigation.MainTabCoordinator
import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.profile.ProfileScreen
import com.solmelia.app.ui.realname.RealnameGateViewModel
import com.solmelia.app.ui.screenwall.ScreenWallScreen
import com.solmelia.app.ui.theme.AppStatusBarStyle
import com.solmelia.app.ui.theme.appPageGradient
import com.solmelia.app.ui.theme.tabBarLabel
import kotlinx.coroutines.delay

/**
 * One bottom-bar entry: a label plus two drawable resource ids, chosen by whether the entry's
 * index equals selectedTab.
 */
private data class TabItem(
    val label: String,
    val selectedIcon: Int,
    val unselectedIcon: Int,
)

/** 屏幕墙 Tab 索引 */
private const val ScreenWallTabIndex = 2

/** 屏幕墙未选中但仍保留时的透明度，略高于 0 */
private const val ScreenWallRetainedAlpha = 0.01f

/**
 * Every tab except home (0) needs a signed-in session; this set is checked before switching and
 * again by the effect that resets to home.
 */
private val LoginRequiredTabIndices = setOf(1, 2, 3, 4)

/** 商城 Tab 索引 */
private const val MallTabIndex = 3

private val TabBarHeight = 50.dp

private val TabSelectedColor = Color(0xFF3B82F6)

private val TabUnselectedColor = Color(0xFF7A7E83)

private val TabIconSize = 24.dp

/**
 * Maps the enum onto positions in the tabs list, so it must stay in step with that list's order
 * and with the index constants above, e.g. MALL -> 3 matches MallTabIndex.
 */
private fun MainTab.toTabIndex(): Int = when (this) {
    MainTab.HOME -> 0
    MainTab.CLOUD -> 1
    MainTab.SCREEN_WALL -> 2
    MainTab.MALL -> 3
    MainTab.PROFILE -> 4
}

/**
 * onLogin is called instead of switching whenever a login-gated tab is requested while logged out;
 * onNavigate receives route strings such as those built by Routes.mallOrder.
 */
@Composable
fun MainScreen(
    onNavigate: (String) -> Unit,
    onLogin: () -> Unit,
    realnameGate: RealnameGateViewModel,
) {
    // A tab's position in this list is the index used by selectedTab, the when block and every
    // constant above.
    val tabs = remember {
        listOf(
            TabItem("首页", R.drawable.tab_home_selected, R.drawable.tab_home),
            TabItem("云电脑", R.drawable.tab_cloud_selected, R.drawable.tab_cloud),
            TabItem("屏幕墙", R.drawable.tab_screen_wall_selected, R.drawable.tab_screen_wall),
            TabItem("购买", R.drawable.tab_buy_selected, R.drawable.tab_buy),
            TabItem("我的", R.drawable.tab_profile_selected, R.drawable.tab_profile),
        )
    }
    // rememberSaveable keeps the chosen tab across recreation; it starts on home (0).
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Group id passed from CloudScreen to MallScreen: it is set before the switch to tab 3 and
    // cleared only when MallScreen calls onInitialGroupHandled.
    var pendingMallGroupId by rememberSaveable { mutableStateOf<Int?>(null) }
    /** 首次切到屏幕墙 Tab 后保留屏幕墙，切走后约 1 分钟释放 */
    var keepScreenWallAlive by rememberSaveable { mutableStateOf(false) }
    // Login status from the shared session flow; a change re-runs both effects keyed on
    // isLoggedIn.
    val sessionState by ServiceLocator.session.state.collectAsStateWithLifecycle()
    val isLoggedIn = sessionState.loggedIn
    val pendingTabFromCoordinator by MainTabCoordinator.pendingTab.collectAsStateWithLifecycle()

    // Handles a tab request posted through the coordinator using the same gate as a tap.
    // MainTabCoordinator.clear() is then called whether or not the switch happened, so a request
    // that was refused for login only triggered onLogin.
    LaunchedEffect(pendingTabFromCoordinator, isLoggedIn) {
        val tab = pendingTabFromCoordinator ?: return@LaunchedEffect
        tryNavigateToTab(
            index = tab.toTabIndex(),
            isLoggedIn = isLoggedIn,
            onLogin = onLogin,
            realnameGate = realnameGate,
            setSelectedTab = { selectedTab = it },
            setKeepScreenWallAlive = { keepScreenWallAlive = it },
        )
        MainTabCoordinator.clear()
    }

    // Falls back to home when a gated tab is selected without login, e.g. logging out while on
    // profile (4) sets selectedTab to 0.
    LaunchedEffect(isLoggedIn, selectedTab) {
        if (selectedTab in LoginRequiredTabIndices && !isLoggedIn) {
            selectedTab = 0
        }
    }

    // Each selectedTab change cancels the running effect, including its delay. Returning to tab 2
    // within the minute therefore keeps the wall alive. Moving between other tabs restarts the
    // timer: leave the wall for cloud at 0 s, go to mall at 30 s, and the wall is released at 90
    // s.
    LaunchedEffect(selectedTab) {
        if (selectedTab == ScreenWallTabIndex) {
            keepScreenWallAlive = true
        } else if (keepScreenWallAlive) {
            // 从屏幕墙切到其它 Tab 后约 1 分钟再释放
            delay(60_000L)
            keepScreenWallAlive = false
        }
    }

    // Passes false only for the profile tab (4) and true for every other tab.
    AppStatusBarStyle(selectedTab != 4)

    // contentWindowInsets is zero on every side, so innerPadding only reflects the bottom bar and
    // each screen handles the status bar itself, as the home branch does with statusBarsPadding.
    Scaffold(
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 8.dp,
            ) {
                // The white Column reaches under the system navigation bar, while the tab row
                // above the spacer keeps its fixed 50 dp height.
                Column(
                    modifier = Modifier.background(Color.White),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(TabBarHeight)
                            .padding(horizontal = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        tabs.forEachIndexed { index, tab ->
                            val selected = selectedTab == index
                            // Each cell gets equal weight. clickable is disabled for the selected
                            // cell, so tapping the current tab again does nothing.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxSize()
                                    .clickable(enabled = !selected) {
                                        tryNavigateToTab(
                                            index = index,
                                            isLoggedIn = isLoggedIn,
                                            onLogin = onLogin,
                                            realnameGate = realnameGate,
                                            setSelectedTab = { selectedTab = it },
                                            setKeepScreenWallAlive = { keepScreenWallAlive = it },
                                        )
                                    }
                                    .padding(bottom = 4.dp),
                                verticalArrangement = Arrangement.Bottom,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Image(
                                    painter = painterResource(
                                        id = if (selected) tab.selectedIcon else tab.unselectedIcon,
                                    ),
                                    contentDescription = tab.label,
                                    modifier = Modifier.size(TabIconSize),
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = tab.label,
                                    color = if (selected) TabSelectedColor else TabUnselectedColor,
                                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.tabBarLabel,
                                )
                            }
                        }
                    }
                    // Grows by the navigation bar inset so the tabs sit above the system
                    // navigation area.
                    Spacer(
                        modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars),
                    )
                }
            }
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(left = 0.dp),
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(appPageGradient())
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the branch for the current index is composed, so leaving tabs 0, 1, 3 or 4
            // drops their composition state, unlike the screen wall.
            when (selectedTab) {
                0 -> Box(Modifier.statusBarsPadding()) {
                    HomeScreen(
                        onNavigate = onNavigate,
                        onLogin = onLogin,
                        onNavigateToTab = { tab ->
                            tryNavigateToTab(
                                index = tab.toTabIndex(),
                                isLoggedIn = isLoggedIn,
                                onLogin = onLogin,
                                realnameGate = realnameGate,
                                setSelectedTab = { selectedTab = it },
                                setKeepScreenWallAlive = { keepScreenWallAlive = it },
                            )
                        },
                    )
                }
                // groupId is stored before requesting tab 3, so MallScreen receives it as
                // initialGroupId once it is composed. If login or the gate blocks the switch, the
                // id stays pending until the mall next handles it.
                1 -> CloudScreen(
                    onLogin = onLogin,
                    onNavigateToMallGroup = { groupId ->
                        pendingMallGroupId = groupId
                        tryNavigateToTab(
                            index = MallTabIndex,
                            isLoggedIn = isLoggedIn,
                            onLogin = onLogin,
                            realnameGate = realnameGate,
                            setSelectedTab = { selectedTab = it },
                            setKeepScreenWallAlive = { keepScreenWallAlive = it },
                        )
                    },
                    onNavigate = onNavigate,
                )
                // Nothing is drawn here for tab 2; the wall is composed below the when block so it
                // can outlive the selection.
                2 -> Unit
                // onOrder returns from the lambda without navigating when productId is null.
                3 -> MallScreen(
                    initialGroupId = pendingMallGroupId,
                    onInitialGroupHandled = { pendingMallGroupId = null },
                    onOrder = { productId, duration, price, packageId ->
                        onNavigate(Routes.mallOrder(productId ?: return@MallScreen, duration, price, packageId = packageId))
                    },
                    onLogin = onLogin,
                )
                4 -> ProfileScreen(
                    onNavigate = onNavigate,
                    onLogin = onLogin,
                )
            }
            // 仅在选中屏幕墙或切走后的保留期内显示；未选中时置于底层并几乎透明
            if (selectedTab == ScreenWallTabIndex || keepScreenWallAlive) {
                // While tab 2 is selected, zIndex 1 and alpha 1 put the wall above everything
                // else. During the retention period, zIndex -1 and alpha 0.01 keep it composed
                // behind the current tab and practically invisible. isGlobalTabSelected tells the
                // wall which of these two modes it is in.
                Box(
                    Modifier
                        .fillMaxSize()
                        .zIndex(if (selectedTab == ScreenWallTabIndex) 1f else -1f)
                        .alpha(if (selectedTab != ScreenWallTabIndex) ScreenWallRetainedAlpha else 1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ScreenWallScreen(
                        onLogin = onLogin,
                        onNavigate = onNavigate,
                        isGlobalTabSelected = selectedTab == ScreenWallTabIndex,
                    )
                }
            }
        }
    }
}

/**
 * The checks run in order: login first, so a logged-out request for tabs 1–4 only calls onLogin
 * and changes no state. The screen wall is marked alive alongside the switch. The mall switch is
 * deferred to realnameGate.runWithGate, so tab 3 is selected only if that runs the block; every
 * other index is selected immediately.
 */
private fun tryNavigateToTab(
    index: Int,
    isLoggedIn: Boolean,
    onLogin: () -> Unit,
    realnameGate: RealnameGateViewModel,
    setSelectedTab: (Int) -> Unit,
    setKeepScreenWallAlive: (Boolean) -> Unit,
) {
    if (index in LoginRequiredTabIndices && !isLoggedIn) {
        onLogin()
        return
    }
    if (index == ScreenWallTabIndex) {
        setKeepScreenWallAlive(true)
    }
    // Returns before the plain setSelectedTab below, so the gate's block is the only path that
    // selects the mall.
    if (index == MallTabIndex) {
        realnameGate.runWithGate { setSelectedTab(MallTabIndex) }
        return
    }
    setSelectedTab(index)
}
