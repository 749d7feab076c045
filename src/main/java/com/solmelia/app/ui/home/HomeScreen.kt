/*
 * Builds the home tab: a pull-to-refresh feed (header, navigation images, entry cards, category
 * tabs, articles) plus an overlay layer of splash ad, daily check-in dialog and site popups. State
 * comes from HomeViewModel and the session store. One-off effects and links handed back after
 * login are collected in long-running effects, and check-in info is refreshed on every resume.
 * Links from the navigation images, the splash and the popups all pass through openSiteUrl, which
 * sends activity H5 pages to the view model with a navTop value. The overlays keep their progress
 * in HomePopupSession and wait on each other in the order splash, then check-in, then queued
 * popups.
 */
package com.solmelia.app.ui.home

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.solmelia.app.R
import com.solmelia.app.data.local.SessionState
import com.solmelia.app.data.remote.dto.MarketingArticle
import com.solmelia.app.data.remote.dto.MarketingCategory
import com.solmelia.app.data.remote.dto.SiteNavigationItem
import com.solmelia.app.data.remote.dto.SitePopup
import com.solmelia.app.data.remote.dto.SiteSplashData
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppInlineLoading
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.navigation.LoginReturnCoordinator
import com.solmelia.app.ui.navigation.MainTab
import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.navigation.SiteUrlAction
import com.solmelia.app.ui.navigation.appWebViewNavTop
import com.solmelia.app.ui.navigation.isActivityH5Url
import com.solmelia.app.ui.navigation.parseSiteUrlAction
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.theme.surfaceWhite
import com.solmelia.app.ui.util.resolveImageUrl
import java.time.LocalDate
import kotlinx.coroutines.delay

/** 开屏广告未给出时长时的展示秒数。 */
private const val SiteSplashDefaultSeconds = 3

/** 签到弹窗“今日不再提示”的存储：`skip_<userId>` 存 yyyy-MM-dd。 */
private const val CHECKIN_POPUP_PREFS = "checkin_popup"

/**
 * 进程内只处理一次的首页弹层状态。MainScreen 切走首页时会移除 HomeScreen，放在这里可避免切回首页时
 * 开屏、公告与签到弹窗重复出现。
 */
private object HomePopupSession {
    /**
     * A plain var rather than state, since only the splash effect reads it and a change needs no
     * recomposition.
     */
    var splashShown = false
    /**
     * These MutableState objects belong to the object, not to a composition. HomeScreen reads them
     * directly instead of remembering copies, so values set before the tab was left still hold
     * when it is composed again.
     */
    val checkinDismissed = mutableStateOf(false)
    /**
     * null means not built yet, and an empty list means built and drained. Entries are nullable; a
     * null entry is removed without showing anything.
     */
    val popupQueue = mutableStateOf<List<SitePopup?>?>(null)
    /**
     * The popup on screen now. Clearing it on close or open lets the dequeue effect move to the
     * next entry.
     */
    val visiblePopup = mutableStateOf<SitePopup?>(null)
}

/**
 * The opt-in covers PullToRefreshBox, which Material 3 marks as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onNavigate: (String) -> Unit,
    onLogin: () -> Unit,
    onNavigateToTab: (MainTab) -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The State holder is kept alongside its value so it can be passed on; openCheckinActivity
    // reads .value at tap time and sees the current state rather than a captured copy.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    // Passed on as State for the same reason; openCheckinActivity checks loggedIn from it when the
    // check-in button is tapped.
    val sessionState = ServiceLocator.session.state.collectAsStateWithLifecycle()
    MessageHost(viewModel)

    // navTop tells the H5 page how much room the status bar and its own title bar take.
    val statusBarPx = WindowInsets.statusBars.getTop(density)
    // Remembered on the view model, the inset and the density, so the lambda is rebuilt only when
    // the navTop inputs change. launchCheckin below is keyed on this lambda and is therefore not
    // recreated on every recomposition.
    val openActivityH5: (String) -> Unit = remember(viewModel, statusBarPx, density) {
        { url -> viewModel.openActivityH5(url, appWebViewNavTop(statusBarPx, density.density)) }
    }
    // These wrappers let the long-lived collectors below call the newest callbacks without
    // restarting their effects.
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val currentOnLogin by rememberUpdatedState(onLogin)
    val currentOpenActivityH5 by rememberUpdatedState(openActivityH5)

    // Keyed on context as well, because HomeEffectCollector receives the context directly and is
    // rebuilt with the new one if it changes.
    LaunchedEffect(viewModel, context) {
        viewModel.effects.collect(
            HomeEffectCollector({ currentOnNavigate(it) }, context, { currentOnLogin() }),
        )
    }
    // After a login started from an activity link, AppNavHost hands the link back here.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection lasts as long as HomeScreen stays composed; it reaches the
        // newest openActivityH5 through the updated-state wrapper.
        LoginReturnCoordinator.resumeActivityH5.collect(OpenH5Collector { currentOpenActivityH5(it) })
    }
    // Runs on every resume, including the first one, so a return from another screen re-reads the
    // check-in info; nothing needs undoing on pause.
    LifecycleResumeEffect(viewModel) {
        viewModel.refreshCheckinInfo()
        onPauseOrDispose { }
    }

    // Site links: app routes first; plain http(s) and hash links are activity pages opened with a
    // launch ticket; service-web links open in the in-app web view.
    val openSiteUrl: (String?) -> Unit = { url ->
        when (val action = parseSiteUrlAction(url)) {
            SiteUrlAction.Ignore -> Unit
            SiteUrlAction.Login -> onLogin()
            is SiteUrlAction.SelectTab -> onNavigateToTab(action.tab)
            is SiteUrlAction.Navigate -> {
                // A webview route takes the ticketed H5 path only when isActivityH5Url also
                // accepts the original url; other webview routes navigate as parsed. url.orEmpty
                // is needed because url is nullable, even though isActivityH5Url has already
                // matched it.
                if (action.route.startsWith("webview") && isActivityH5Url(url)) {
                    openActivityH5(url.orEmpty())
                } else {
                    onNavigate(action.route)
                }
            }
            is SiteUrlAction.OpenExternal -> onNavigate(Routes.webView(action.url))
            // Links the parser can't map still open as activity pages when isActivityH5Url
            // matches; otherwise only a toast appears.
            SiteUrlAction.Unsupported -> {
                if (isActivityH5Url(url)) openActivityH5(url.orEmpty()) else context.toast("暂不支持打开该链接")
            }
        }
    }

    // ---- Splash, check-in popup and site popups, shown one at a time in that order ----
    var splash by remember { mutableStateOf<SiteSplashData?>(null) }
    // Keyed on state.splash, so it re-checks each time new splash data arrives, while the session
    // flag lets only the first usable splash through. The local splash var is what actually shows
    // the overlay.
    LaunchedEffect(state.splash) {
        val data = state.splash ?: return@LaunchedEffect
        // Data without a resolvable image returns before the flag is set, so a later load with an
        // image can still show a splash.
        if (HomePopupSession.splashShown || resolveImageUrl(data.image) == null) return@LaunchedEffect
        HomePopupSession.splashShown = true
        splash = data
    }

    val checkinDismissedInSession = HomePopupSession.checkinDismissed
    // Re-read from SharedPreferences whenever the check-in user id changes, so switching accounts
    // uses that user's skip date; a null or blank id always reads as not skipped.
    val checkinSkipToday = remember(state.checkinUserId) {
        mutableStateOf(isCheckinSkippedToday(context, state.checkinUserId))
    }
    // A local flag with no stored value of its own: the effect below recomputes it whenever any of
    // its four inputs changes.
    val showCheckinPopup = remember { mutableStateOf(false) }
    LaunchedEffect(
        state.checkinAvailable,
        state.checkinCheckedToday,
        checkinDismissedInSession.value,
        checkinSkipToday.value,
    ) {
        // The prompt shows only when check-in exists, today's check-in isn't done, the prompt
        // wasn't closed this session and the user didn't skip today. If a refresh reports today as
        // checked, the prompt hides again.
        showCheckinPopup.value = state.checkinAvailable &&
            !state.checkinCheckedToday &&
            !checkinDismissedInSession.value &&
            !checkinSkipToday.value
    }

    val popupQueue = HomePopupSession.popupQueue
    val visiblePopup = HomePopupSession.visiblePopup
    // The queue is built once, from the first finished load, keeping only the popups that their
    // frequency still allows.
    LaunchedEffect(state.loading, state.popups) {
        // Eligibility is judged once here, for every popup. markPopupShown runs only later, when a
        // popup is actually dequeued.
        if (state.loading || popupQueue.value != null) return@LaunchedEffect
        popupQueue.value = state.popups.filter { isPopupEligible(context, it) }
    }
    // Shows one popup at a time. It waits while the splash, the check-in prompt or another popup
    // is visible, then removes the head of the queue. Because it writes popupQueue, which is one
    // of its keys, it runs again and returns early until the popup closes. Example: with a queue
    // of [A, null, B], A shows first. When A closes, the null is dropped silently, which rewrites
    // the queue and re-runs the effect, and B shows next.
    LaunchedEffect(splash, showCheckinPopup.value, visiblePopup.value, popupQueue.value) {
        if (splash != null || showCheckinPopup.value || visiblePopup.value != null) return@LaunchedEffect
        val queue = popupQueue.value ?: return@LaunchedEffect
        if (queue.isEmpty()) return@LaunchedEffect
        popupQueue.value = queue.drop(1)
        queue.first()?.let { popup ->
            markPopupShown(context, popup)
            visiblePopup.value = popup
        }
    }

    // It takes State holders rather than values, the same set that openCheckinActivity takes, so a
    // tap acts on values current at that moment.
    val launchCheckin = remember(context, openActivityH5, checkinSkipToday) {
        CheckinPopupLauncher(
            context = context,
            openActivityH5 = openActivityH5,
            state = stateHolder,
            sessionState = sessionState,
            checkinDismissedInSession = checkinDismissedInSession,
            showCheckinPopup = showCheckinPopup,
            checkinSkipToday = checkinSkipToday,
            popupQueue = popupQueue,
            visiblePopup = visiblePopup,
        )
    }
    // Remembered per view model, so the category row and the entry cards get the same callback
    // objects across recompositions.
    val onSelectCategory = remember(viewModel) { HomeViewModelCategorySelect(viewModel) }
    val onFreeTrialClick = remember(viewModel) { HomeViewModelFreeTrialClick(viewModel) }
    val onPromoClick = remember(viewModel) { HomeViewModelPromoClick(viewModel) }

    Box(modifier = Modifier.fillMaxSize()) {
        // The full-page loader appears only when loading with nothing on screen yet. Once anything
        // has loaded, later refreshes keep the feed and show only the pull indicator.
        val nothingLoaded = state.banners.isEmpty() && state.categories.isEmpty() && state.articles.isEmpty()
        if (state.loading && nothingLoaded) {
            AppPageLoading()
        } else {
            PullToRefreshBox(
                isRefreshing = state.loading,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item(key = "header", content = homePageHeaderItem)
                    // The navigation grid is built from state.banners and is left out entirely
                    // when that list is empty.
                    if (state.banners.isNotEmpty()) {
                        item(key = "navigations") {
                            NavigationGrid(items = state.banners, onClick = { openSiteUrl(it.url) })
                        }
                    }
                    item(key = "entries") {
                        EntryRow(onFreeTrialClick = onFreeTrialClick, onPromoClick = onPromoClick)
                    }
                    if (state.categories.isNotEmpty()) {
                        item(key = "categories") {
                            CategoryTabs(
                                categories = state.categories,
                                selectedCategoryId = state.selectedCategoryId,
                                onSelect = onSelectCategory,
                            )
                        }
                    }
                    when {
                        // The three cases are exclusive and checked in order: loader, empty text,
                        // then the list. articleLoading wins even when older articles exist, so a
                        // category switch shows the loader in their place.
                        state.articleLoading -> item(key = "articles_loading") {
                            Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                                AppInlineLoading(text = "加载中...")
                            }
                        }
                        state.articles.isEmpty() -> item(key = "articles_empty") {
                            Text(
                                text = "暂无内容",
                                color = mutedText,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                            )
                        }
                        else -> state.articles.forEachIndexed { index, article ->
                            item(key = "article_${article.id ?: "i$index"}") {
                                // The item key uses the article id, or the index when the id is
                                // null: id 42 gives "article_42", and a null id at index 3 gives
                                // "article_i3". Tapping an article without an id does nothing.
                                ArticleCard(
                                    article = article,
                                    onClick = { article.id?.let { onNavigate(Routes.articleDetail(it)) } },
                                )
                            }
                        }
                    }
                }
            }
        }

        // This scrim comes after the feed in the Box, so it covers the feed but stays below the
        // splash added later. The empty clickable swallows taps while an activity page is being
        // prepared.
        if (state.h5Launching) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.25f))
                    .clickable(enabled = true, onClick = {}),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.clip(RoundedCornerShape(16.dp)).background(surfaceWhite)) {
                    AppInlineLoading(text = "正在打开...", modifier = Modifier.padding(horizontal = 28.dp, vertical = 20.dp))
                }
            }
        }

        // The splash is the last child of the Box, so it covers the feed and the scrim. Both close
        // and open clear the local splash, which unblocks the check-in prompt and the popup queue.
        splash?.let { data ->
            SiteSplashOverlay(
                splash = data,
                onClose = { splash = null },
                onOpen = {
                    splash = null
                    openSiteUrl(data.url)
                },
            )
        }
    }

    // Waits for the splash and any visible popup to clear. Closing the dialog hides the prompt for
    // this session only. 今日不再提示 stores today's date for the user, so the prompt stays hidden until
    // the date changes, even after a restart.
    if (showCheckinPopup.value && splash == null && visiblePopup.value == null) {
        AppDialog(
            title = "每日签到",
            onDismiss = {
                checkinDismissedInSession.value = true
                showCheckinPopup.value = false
            },
            actions = {
                AppDialogActions(
                    confirmText = "去签到",
                    onConfirm = launchCheckin,
                    dismissText = "今日不再提示",
                    onDismiss = {
                        markCheckinSkippedToday(context, state.checkinUserId)
                        checkinSkipToday.value = true
                        showCheckinPopup.value = false
                    },
                )
            },
        ) {
            Text("今天还没有签到，快去签到吧", color = subText, style = MaterialTheme.typography.bodyMedium)
        }
    }

    // Both close and open clear visiblePopup, which lets the dequeue effect bring up the next
    // popup; open then routes the link through openSiteUrl.
    visiblePopup.value?.let { popup ->
        SitePopupDialog(
            popup = popup,
            onDismiss = { visiblePopup.value = null },
            onOpen = {
                visiblePopup.value = null
                openSiteUrl(popup.url)
            },
        )
    }
}

/**
 * 打开签到活动页：地址取自 checkin/info（[HomeUiState.checkinUrl]），经 openActivityH5 换取票据后打开。
 * 打开后本次会话不再弹出签到提示，当前与排队中的公告也一并收起。
 */
internal fun openCheckinActivity(
    context: Context,
    openActivityH5: (String) -> Unit,
    state: State<HomeUiState>,
    sessionState: State<SessionState>,
    checkinDismissedInSession: MutableState<Boolean>,
    showCheckinPopup: MutableState<Boolean>,
    checkinSkipToday: MutableState<Boolean>,
    popupQueue: MutableState<List<SitePopup?>?>,
    visiblePopup: MutableState<SitePopup?>,
) {
    // The prompt is marked dismissed before any check, so a missing url or a logged-out user does
    // not bring the prompt back this session either.
    checkinDismissedInSession.value = true
    showCheckinPopup.value = false
    // trim followed by orEmpty turns both a null url and a whitespace-only url into "", which
    // fails the check below.
    val url = state.value.checkinUrl?.trim().orEmpty()
    if (url.isEmpty() || !sessionState.value.loggedIn) {
        context.toast("签到活动暂不可用")
        return
    }
    // Only a successful launch clears the popups. The empty list is not null, so the build effect
    // treats the queue as already built and does not refill it.
    popupQueue.value = emptyList()
    visiblePopup.value = null
    openActivityH5(url)
}

/**
 * The skip holds only for the exact stored date. LocalDate.now() uses the device's default time
 * zone, so the prompt can return once the local date changes.
 */
private fun isCheckinSkippedToday(context: Context, userId: String?): Boolean {
    if (userId.isNullOrBlank()) return false
    val prefs = context.getSharedPreferences(CHECKIN_POPUP_PREFS, Context.MODE_PRIVATE)
    return prefs.getString("skip_$userId", null) == LocalDate.now().toString()
}

/**
 * A blank user id writes nothing, matching the read side, which treats a blank id as not skipped.
 * apply() saves in the background; the caller also sets the in-memory flag, so the prompt hides at
 * once.
 */
private fun markCheckinSkippedToday(context: Context, userId: String?) {
    if (userId.isNullOrBlank()) return
    context.getSharedPreferences(CHECKIN_POPUP_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("skip_$userId", LocalDate.now().toString())
        .apply()
}

// 首页顶部：应用图标与名称。
@Composable
internal fun HomePageHeader() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = null,
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = stringResource(R.string.app_name),
            color = inkText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

// 文章分类标签：选中时蓝底白字。
@Composable
internal fun CategoryTab(title: String, selected: Boolean, onClick: () -> Unit) {
    // The 999dp radius makes a pill, and because clickable sits inside the clip, its ripple stays
    // inside the pill.
    Text(
        text = title,
        color = if (selected) Color.White else inkText,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) brandBlue else surfaceWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun CategoryTabs(
    categories: List<MarketingCategory>,
    selectedCategoryId: Int?,
    onSelect: (Int?) -> Unit,
) {
    // Item keys come through CategoryTabsItemKey from each category's id, or from its title when
    // the id is null. LazyRow needs unique keys, so these values must not repeat within the row.
    val content = CategoryTabsItemContent(categories, selectedCategoryId, onSelect)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(
            count = categories.size,
            key = CategoryTabsItemKey({ c: MarketingCategory -> c.id ?: c.title.orEmpty() }, categories),
            contentType = CategoryTabsItemContentType(CategoryTabsNullContentType, categories),
        ) { index ->
            content(this, index)
        }
    }
}

// 导航入口：仅有图标与链接，两列排布。
@Composable
private fun NavigationGrid(items: List<SiteNavigationItem>, onClick: (SiteNavigationItem) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(2) splits the items into rows of two; for example, 5 items give rows of 2, 2 and
        // 1.
        items.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { item ->
                    AsyncImage(
                        model = resolveImageUrl(item.icon),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(2f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(surfaceWhite)
                            .clickable { onClick(item) },
                    )
                }
                // A lone last item would otherwise take the full width. A spacer with the same
                // weight keeps it at half width, lined up with the column above.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

// 免费试用与活动专区入口。
@Composable
private fun EntryRow(onFreeTrialClick: () -> Unit, onPromoClick: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        EntryCard("免费试用", "体验云电脑", Modifier.weight(1f), onFreeTrialClick)
        EntryCard("活动专区", "限时优惠进行中", Modifier.weight(1f), onPromoClick)
    }
}

@Composable
private fun EntryCard(title: String, desc: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        Text(title, color = inkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(desc, color = subText, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ArticleCard(article: MarketingArticle, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceWhite)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the cover can't be resolved, the image and its spacer are both skipped, so the text
        // starts at the card's left edge.
        resolveImageUrl(article.coverImage)?.let { cover ->
            AsyncImage(
                model = cover,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(width = 104.dp, height = 72.dp).clip(RoundedCornerShape(10.dp)),
            )
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                text = article.title.orEmpty(),
                color = inkText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            article.contentSummary?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = subText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            article.createdAt?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = mutedText, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

// 公告弹窗：图片可点击打开链接，右上角关闭。
@Composable
private fun SitePopupDialog(popup: SitePopup, onDismiss: () -> Unit, onOpen: () -> Unit) {
    // Default Dialog properties apply, so back and outside taps also call onDismiss. Only the
    // image opens the link; a popup without a resolvable image shows just the title and the close
    // icon.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(surfaceWhite),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.fillMaxWidth()) {
                popup.title?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = inkText,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 40.dp, vertical = 14.dp),
                    )
                }
                // The icon sits at the top-right of the title box; the title's 40dp side padding
                // keeps centred text clear of it.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "关闭",
                    tint = subText,
                    modifier = Modifier.align(Alignment.TopEnd).padding(10.dp).clickable(onClick = onDismiss),
                )
            }
            resolveImageUrl(popup.image)?.let { image ->
                AsyncImage(
                    model = image,
                    contentDescription = popup.title,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onOpen),
                )
            }
        }
    }
}

// 开屏广告：铺满首页，倒计时结束或点“跳过”关闭，点图片打开链接。
@Composable
private fun SiteSplashOverlay(splash: SiteSplashData, onClose: () -> Unit, onOpen: () -> Unit) {
    // The countdown starts from duration, or 3 when it is null, and never below 1: a duration of 0
    // or -2 becomes 1. The state is keyed on splash, so new splash data restarts the count.
    var remaining by remember(splash) {
        mutableIntStateOf((splash.duration ?: SiteSplashDefaultSeconds).coerceAtLeast(1))
    }
    // It ticks once a second and calls onClose when the count reaches 0, so a start of 3 closes
    // after about 3 seconds. If the overlay leaves composition first, the effect is cancelled and
    // this onClose is never reached.
    LaunchedEffect(splash) {
        while (remaining > 0) {
            delay(1_000L)
            remaining -= 1
        }
        onClose()
    }
    // The whole surface opens the link. The skip label below has its own clickable on top, so a
    // tap on it closes the splash instead of opening the link.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceWhite)
            .clickable(onClick = onOpen),
    ) {
        AsyncImage(
            model = resolveImageUrl(splash.image),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The label reads the countdown state, so its number drops by one on each tick.
        Text(
            text = "跳过 $remaining",
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(onClick = onClose)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
