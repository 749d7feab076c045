/*
 * Builds the app's navigation graph, which starts at "main", and wires cross-screen flows around
 * it. Screen-requested routes go through onRoute, which runs real-name-gated routes only through
 * RealnameGateViewModel.runWithGate. Host-wide effects handle three things: sending expired
 * sessions to login, forcing the account_cancel page while a cancellation is pending, and
 * resetting a back-press lock when the route changes. Login hands control back through
 * LoginReturnCoordinator, and purchase flows return to "main" after asking MainTabCoordinator for
 * the cloud tab.
 */
package com.solmelia.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.auth.LoginScreen
import com.solmelia.app.ui.auth.RegisterScreen
import com.solmelia.app.ui.auth.ResetPasswordScreen
import com.solmelia.app.ui.cloudshop.CloudBeanShopScreen
import com.solmelia.app.ui.cloudshop.PurchaseRecordsScreen
import com.solmelia.app.ui.cloudshop.WithdrawApplyScreen
import com.solmelia.app.ui.cloudshop.WithdrawRecordsScreen
import com.solmelia.app.ui.components.ExternalWebViewScreen
import com.solmelia.app.ui.freetrial.FreeTrialScreen
import com.solmelia.app.ui.home.ArticleDetailScreen
import com.solmelia.app.ui.home.PromoActivityScreen
import com.solmelia.app.ui.main.MainScreen
import com.solmelia.app.ui.mall.MallOrderScreen
import com.solmelia.app.ui.profile.AboutScreen
import com.solmelia.app.ui.profile.AccountCancelScreen
import com.solmelia.app.ui.profile.BalanceLogsScreen
import com.solmelia.app.ui.profile.CloudAccountManageScreen
import com.solmelia.app.ui.profile.CloudAccountTab
import com.solmelia.app.ui.profile.ContactUsScreen
import com.solmelia.app.ui.profile.InviteCenterScreen
import com.solmelia.app.ui.profile.MyOrdersScreen
import com.solmelia.app.ui.profile.MyOrdersViewModel
import com.solmelia.app.ui.profile.NoticeDetailScreen
import com.solmelia.app.ui.profile.NoticeScreen
import com.solmelia.app.ui.profile.RechargeScreen
import com.solmelia.app.ui.profile.TutorialDetailScreen
import com.solmelia.app.ui.realname.RealnameGateHost
import com.solmelia.app.ui.realname.RealnameGateViewModel
import com.solmelia.app.ui.realname.RealnameGatedRoutes
import com.solmelia.app.ui.realname.RealnameSelectScreen
import com.solmelia.app.ui.redeem.CardKeyRedeemScreen
import com.solmelia.app.ui.remote.RemoteDesktopWebViewScreen
import com.solmelia.app.ui.telecom.BuyTelecomScreen
import com.solmelia.app.ui.telecom.TyManualPurchaseScreen

/**
 * Passed as cloudGroupKeywords when the telecom purchase screens send the user to the cloud tab.
 */
private val TyCloudGroupKeywords = listOf("天翼云", "天翼", "ctyun", "ctcc", "ty_cloud")

/**
 * Host for every destination; the controller, view models, session state and flags declared at its
 * top are captured by all destination lambdas below.
 */
@Composable
fun AppNavHost() {
    // Remembered, so recomposition reuses the same controller and back stack instead of resetting
    // to "main".
    val navController = rememberNavController()
    // Obtained at host level rather than inside a destination, so RealnameGateHost, onRoute,
    // MainScreen and realname_select all share one gate and its pending action.
    val realnameGateViewModel: RealnameGateViewModel = viewModel()
    // Host-scoped, so the my_orders page gets the same model instance each time it is opened from
    // this host.
    val myOrdersViewModel: MyOrdersViewModel = viewModel()
    val context = LocalContext.current
    // Lifecycle-aware collection; its loggedIn, token and userId fields key the
    // cancellation-status check below.
    val session by ServiceLocator.session.state.collectAsStateWithLifecycle()
    // Set by the status check and by AccountCancelScreen through onPendingChanged; while true, the
    // redirect effect keeps the user on account_cancel.
    var accountCancellationPending by remember { mutableStateOf(false) }

    // Rendered beside the NavHost; when the gate asks for verification it opens realname_select,
    // and single top prevents stacking a second copy.
    RealnameGateHost(
        viewModel = realnameGateViewModel,
        onGoRealnameSelect = { navController.navigate("realname_select") { launchSingleTop = true } },
    )
    // Shared navigation callback for screens. Gated routes navigate only from inside runWithGate;
    // other routes navigate directly. Both paths use launchSingleTop, so a repeated tap on the
    // same route does not push a duplicate on top.
    val onRoute: (String) -> Unit = { route ->
        if (RealnameGatedRoutes.requiresGate(route)) {
            realnameGateViewModel.runWithGate {
                navController.navigate(route) { launchSingleTop = true }
            }
        } else {
            navController.navigate(route) { launchSingleTop = true }
        }
    }
    // Collected for the whole lifetime of the host: the expiry tip opens login above the current
    // page, so closing login returns there.
    LaunchedEffect(Unit) {
        // Registered once with a Unit key, so a single collector lives as long as the host and
        // handles every expiry event.
        ServiceLocator.session.expired.collect(LoginRedirectCollector(context, navController))
    }

    // Restarts when the login state, token or user changes, so switching accounts triggers a fresh
    // check for the new user.
    LaunchedEffect(session.loggedIn, session.token, session.userId) {
        // Cleared first, so a pending flag from the previous account or session cannot trigger a
        // redirect for the new one.
        accountCancellationPending = false
        if (!session.loggedIn) return@LaunchedEffect
        // A failing status call is mapped to false by runCatching, so network errors leave the
        // user free to navigate.
        accountCancellationPending = runCatching {
            ServiceLocator.accountCancelRepository.getStatus().isPending()
        }.getOrDefault(false)
    }

    // Observed as state, so currentRoute changes after each navigation and restarts the effects
    // keyed on it.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    var backNavigationLocked by remember { mutableStateOf(false) }
    // Back handler shared by all pages. It does nothing while locked or when no previous entry
    // exists, so "main" at the root cannot be popped.
    val onBack = {
        if (!backNavigationLocked && navController.previousBackStackEntry != null) {
            // Locked before popping, so a second tap during the transition is ignored instead of
            // popping a further page.
            backNavigationLocked = true
            // If the pop fails, the route will not change and the reset effect will not fire, so
            // the lock is released here.
            if (!navController.popBackStack()) {
                backNavigationLocked = false
            }
        }
        Unit
    }
    // Releases the lock once the destination route differs from the one the back press started on.
    LaunchedEffect(currentRoute) {
        backNavigationLocked = false
    }
    // Keyed on currentRoute too, so leaving account_cancel while still pending reopens it on the
    // next route change.
    LaunchedEffect(accountCancellationPending, currentRoute) {
        if (accountCancellationPending && navBackStackEntry?.destination?.route != "account_cancel") {
            navController.navigate("account_cancel") {
                // Clears everything above "main" but keeps it, so backing out of account_cancel
                // lands on main rather than on the page the user left.
                popUpTo("main") { inclusive = false }
                launchSingleTop = true
            }
        }
    }
    NavHost(navController = navController, startDestination = "main") {
        composable("main") {
            MainScreen(
                onNavigate = onRoute,
                onLogin = { navController.navigate("login") },
                realnameGate = realnameGateViewModel,
            )
        }
        // On success, both pending values are consumed, so neither lingers for a later login even
        // though at most one is acted on. Priority is the activity H5 URL, then the pending route,
        // which is gated like onRoute, and otherwise nothing beyond popping login.
        composable("login") {
            LoginScreen(
                onLoginSuccess = {
                    val pendingH5 = LoginReturnCoordinator.consumePendingActivityH5Url()
                    val pendingRoute = LoginReturnCoordinator.consumePendingRoute()
                    val popped = navController.popBackStack("login", inclusive = true)
                    when {
                        pendingH5 != null -> LoginReturnCoordinator.emitResumeActivityH5(pendingH5)
                        pendingRoute != null -> {
                            if (RealnameGatedRoutes.requiresGate(pendingRoute)) {
                                realnameGateViewModel.runWithGate {
                                    navController.navigate(pendingRoute) { launchSingleTop = true }
                                }
                            } else {
                                navController.navigate(pendingRoute) { launchSingleTop = true }
                            }
                        }
                        // Fallback when no "login" entry could be popped: if login is still the
                        // current page, it replaces the stack with a fresh "main".
                        !popped -> {
                            val current = navController.currentBackStackEntry
                                ?.destination
                                ?.route
                            if (current == "login") {
                                navController.navigate("main") {
                                    popUpTo("main") { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                        }
                    }
                },
                onNavigateRegister = { navController.navigate("register") },
                onNavigateResetPassword = { navController.navigate("reset_password") },
                onBack = onBack,
            )
        }
        composable("register") {
            RegisterScreen(onBack = onBack)
        }
        composable("reset_password") {
            ResetPasswordScreen(onBack = onBack)
        }
        // Optional amount, passed through as text; it is null when the route has no amount query.
        composable(
            "recharge?amount={amount}",
            arguments = listOf(
                navArgument("amount") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { entry ->
            val amountText = entry.arguments?.getString("amount")
            RechargeScreen(
                initialAmount = amountText,
                onBack = onBack,
            )
        }
        composable("balance_logs") {
            BalanceLogsScreen(onBack = onBack)
        }
        // On verification, this page pops itself first and then runs the action runWithGate saved.
        // The gated navigation therefore lands above the page that requested it, not above
        // realname_select.
        composable("realname_select") {
            RealnameSelectScreen(
                onBack = onBack,
                onVerified = {
                    onBack()
                    realnameGateViewModel.runPendingAction()
                },
            )
        }
        composable("cloud_account_manage") {
            CloudAccountManageScreen(onBack = onBack)
        }
        // The tab argument has no default, so this pattern matches only when tab is present; the 0
        // fallback applies only if the entry has no arguments bundle. CloudAccountTab.fromIndex
        // turns the index into a tab.
        composable(
            "cloud_account_manage?tab={tab}",
            arguments = listOf(
                navArgument("tab") {
                    type = NavType.IntType
                },
            ),
        ) { entry ->
            val tab = entry.arguments?.getInt("tab") ?: 0
            CloudAccountManageScreen(
                onBack = onBack,
                initialTab = CloudAccountTab.fromIndex(tab),
            )
        }
        // Route that opens the account manager directly on the YD_PC tab.
        composable("yd_accounts") {
            CloudAccountManageScreen(
                onBack = onBack,
                initialTab = CloudAccountTab.YD_PC,
            )
        }
        // Route that opens the account manager directly on the YD_PHONE tab.
        composable("yd_phone_accounts") {
            CloudAccountManageScreen(
                onBack = onBack,
                initialTab = CloudAccountTab.YD_PHONE,
            )
        }
        composable("notice") {
            NoticeScreen(
                onBack = onBack,
                onNavigate = onRoute,
            )
        }
        composable("notice_detail") {
            NoticeDetailScreen(onBack = onBack)
        }
        composable("about") {
            AboutScreen(
                onBack = onBack,
                onNavigate = onRoute,
            )
        }
        // onPendingChanged writes the host flag, so when the screen reports false the redirect
        // effect stops forcing this page.
        composable("account_cancel") {
            AccountCancelScreen(
                onBack = onBack,
                // Single top: an expired session opens login from here and from the expiry tip.
                onLogin = { navController.navigate("login") { launchSingleTop = true } },
                onPendingChanged = { accountCancellationPending = it },
            )
        }
        // Receives the host-scoped model rather than creating one per visit.
        composable("my_orders") {
            MyOrdersScreen(onBack = onBack, model = myOrdersViewModel)
        }
        composable("cloud_bean_shop") {
            CloudBeanShopScreen(
                onBack = onBack,
                onNavigate = onRoute,
                onLogin = { navController.navigate("login") },
            )
        }
        composable("withdraw_apply") {
            WithdrawApplyScreen(onBack = onBack)
        }
        composable("withdraw_records") {
            WithdrawRecordsScreen(onBack = onBack)
        }
        composable("purchase_records") {
            PurchaseRecordsScreen(onBack = onBack)
        }
        // productId is a required path segment. The optional query values fall back to null for
        // name and intro, and to -1 for package_id and group_id.
        composable(
            route = "mall_order/{productId}?name={name}&intro={intro}&package_id={package_id}&group_id={group_id}",
            arguments = listOf(
                navArgument("productId") { type = NavType.IntType },
                navArgument("name") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("intro") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("package_id") {
                    type = NavType.IntType
                    defaultValue = -1
                },
                navArgument("group_id") {
                    type = NavType.IntType
                    defaultValue = -1
                },
            ),
        ) { entry ->
            val productId = entry.arguments?.getInt("productId") ?: 0
            // takeIf turns -1 (missing) and 0 into null; package_id=5 gives 5, and package_id=-1
            // gives null.
            val packageId = entry.arguments?.getInt("package_id")?.takeIf { it > 0 }
            val groupId = entry.arguments?.getInt("group_id")?.takeIf { it > 0 }
            // Only productId, packageId and groupId are passed on; name and intro are declared in
            // the route but not read here.
            MallOrderScreen(
                productId = productId,
                packageId = packageId,
                cloudGroupId = groupId,
                onBack = onBack,
                onCloudGroupActivated = { resolvedGroupId ->
                    MainTabCoordinator.requestSelect(MainTab.CLOUD, resolvedGroupId)
                    navController.popBackStack("main", inclusive = false)
                },
                onNeedTyAccount = {
                    onRoute(Routes.cloudAccountManage(2))
                },
            )
        }
        // The id segment is part of the route pattern but is not read in this block.
        composable("article_detail/{id}") {
            ArticleDetailScreen(onBack = onBack)
        }
        composable("promo_activity") {
            PromoActivityScreen(
                onBack = onBack,
                onNavigate = onRoute,
                onLoginRequired = { navController.navigate("login") },
            )
        }
        // "Go to products" asks for the cloud tab and then returns to main; "Go home" only returns
        // to main, leaving its tab as it was.
        composable("cardkey_redeem") {
            CardKeyRedeemScreen(
                onBack = onBack,
                onGoProducts = {
                    MainTabCoordinator.requestSelect(MainTab.CLOUD)
                    navController.popBackStack("main", inclusive = false)
                },
                onGoHome = {
                    navController.popBackStack("main", inclusive = false)
                },
            )
        }
        // The login callback records "free_trial" with LoginReturnCoordinator before opening
        // login, and the login success handler reads pending values from that same coordinator.
        composable("free_trial") {
            FreeTrialScreen(
                onBack = onBack,
                onLogin = {
                    LoginReturnCoordinator.requestLogin("free_trial")
                    navController.navigate("login")
                },
                onRoute = onRoute,
            )
        }
        // A missing handoffId becomes an empty string instead of null.
        composable(
            route = "remote_desktop/{handoffId}",
            arguments = listOf(navArgument("handoffId") { type = NavType.StringType }),
        ) { entry ->
            val handoffId = entry.arguments?.getString("handoffId").orEmpty()
            RemoteDesktopWebViewScreen(
                handoffId = handoffId,
                onBack = onBack,
            )
        }
        // The title argument is declared with an empty default but is not read here.
        composable(
            route = "webview?url={url}&title={title}",
            arguments = listOf(
                navArgument("url") { type = NavType.StringType },
                navArgument("title") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = ""
                },
            ),
        ) { entry ->
            val encoded = entry.arguments?.getString("url")
            // The url argument is decoded with Routes.decodeWebViewUrl before use.
            val raw = Routes.decodeWebViewUrl(encoded)
            // Keyed on entry.id, so consume runs once per back stack entry and recompositions
            // reuse its result; a new navigation to this route creates a new entry and consumes
            // again.
            val url = remember(entry.id) { WebViewLaunchCoordinator.consume(raw) }
            ExternalWebViewScreen(
                url = url,
                onBack = onBack,
            )
        }
        composable("invite_center") {
            InviteCenterScreen(
                onBack = onBack,
                onLoginRequired = { navController.navigate("login") },
            )
        }
        composable("contact_us") {
            ContactUsScreen(
                onBack = onBack,
                onRoute = onRoute,
            )
        }
        composable("tutorial_detail/{id}") {
            TutorialDetailScreen(onBack = onBack)
        }
        // On success, asks for the cloud tab filtered by TyCloudGroupKeywords and pops back to
        // main, the same sequence as the manual purchase page below.
        composable("buy_telecom") {
            BuyTelecomScreen(
                onBack = onBack,
                onSuccess = {
                    MainTabCoordinator.requestSelect(
                        MainTab.CLOUD,
                        cloudGroupKeywords = TyCloudGroupKeywords,
                    )
                    navController.popBackStack("main", inclusive = false)
                },
            )
        }
        // Ends its flow the same way as buy_telecom: it requests the cloud tab with
        // TyCloudGroupKeywords and then returns to main.
        composable("ty_manual_purchase") {
            TyManualPurchaseScreen(
                onBack = onBack,
                onNavigateToTianyiCloud = {
                    MainTabCoordinator.requestSelect(
                        MainTab.CLOUD,
                        cloudGroupKeywords = TyCloudGroupKeywords,
                    )
                    navController.popBackStack("main", inclusive = false)
                },
            )
        }
    }
}
