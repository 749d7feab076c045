/*
 * Renders the invite center: a decorative gradient header drawn behind a top bar and a
 * pull-to-refresh list whose content follows the view model's state. InviteCenterScreen collects
 * InviteCenterViewModel.state, asks for login once on entry and reloads on each resume. It also
 * feeds pairs of scroll positions to a load-more collector. The list shows a loading placeholder,
 * an unavailable notice, or the code card, the stats card, optional rules and record rows with a
 * footer. The private cards only format InviteInfoData and InviteRecordItem fields, using "--", 0
 * or a default title when values are missing or blank. InviteFirstScreenBackground sizes every
 * glow from its measured constraints, so it scales with the box it is given.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.InviteInfoData
import com.solmelia.app.data.remote.dto.InviteRecordItem
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.AppPullRefreshIndicator
import com.solmelia.app.ui.components.EmptyState
import com.solmelia.app.ui.components.LoadingFooter
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.copyToClipboard
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.ctaOrange
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.util.formatBeans
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Hero and page palette; the four hero colors and InvitePageBg are stops of the diagonal gradient,
 * and InvitePageBg also fills the whole screen, the copy rows and the bottom of the fade layer, so
 * the header blends into the page.
 */
internal val InviteHeroWarmStart = Color(0xFFFFE3CC)
internal val InviteHeroWarmMid = Color(0xFFFFF0E2)
internal val InviteHeroCoolMid = Color(0xFFEDEFFF)
internal val InviteHeroCoolEnd = Color(0xFFF2F5FF)
internal val InvitePageBg = Color(0xFFF6F7FB)
/**
 * Glow colors are drawn only with reduced alpha, from 0.10 to 0.34, in the background canvas.
 */
internal val InviteGoldGlow = Color(0xFFFFC94D)
internal val InvitePurpleGlow = Color(0xFF8B5CF6)
internal val InviteCoralGlow = Color(0xFFFF7A6B)
internal val InviteBlueGlow = Color(0xFF4F7DFF)
internal val InviteVioletGlow = Color(0xFFA78BFA)

/**
 * 邀请中心：邀请码与分享链接、邀请统计、邀请记录（下拉刷新、触底加载）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteCenterScreen(
    onBack: () -> Unit,
    onLoginRequired: () -> Unit,
    viewModel: InviteCenterViewModel = viewModel(),
) {
    // Kept as a State (not delegated) so the load-more collector reads the latest value.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    // Reading uiState.value here subscribes this composition, so every state emission recomposes
    // the screen with the new snapshot.
    val state = uiState.value
    // Needed only for the clipboard call made by the copy buttons.
    val context = LocalContext.current
    MessageHost(viewModel)

    // Checked once on entry; coming back from login without logging in does not ask again.
    LaunchedEffect(Unit) {
        // Only the callback is invoked; the screen still composes and the resume effect still
        // loads whether or not the user is logged in.
        if (!viewModel.isLoggedIn()) onLoginRequired()
    }
    // Every resume reloads the invite info and the first page of records.
    LifecycleResumeEffect(Unit) {
        viewModel.loadPage()
        // LifecycleResumeEffect must end its block with a pause-or-dispose result, built here from
        // the effect scope.
        InviteCenterPauseOrDisposeResult(this)
    }

    val info = state.inviteInfo
    // Only an explicit true counts: a null info or a null flag both hide the invite content and
    // reach the load-more collector as false.
    val available = info?.isAvailableForApp == true
    val listState = rememberLazyListState()
    val pullState = rememberPullToRefreshState()
    // Keyed on available, so the collector is rebuilt when availability flips. The flow emits
    // (last visible index, total count), for example (-1, 0) before anything is laid out, and
    // distinctUntilChanged drops repeats so small scrolls within the same items do not reach the
    // collector again.
    LaunchedEffect(listState, available) {
        snapshotFlow {
            // Reading layoutInfo inside snapshotFlow makes the flow re-run whenever the list
            // layout changes.
            val layoutInfo = listState.layoutInfo
            (layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) to layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collect(LoadMoreCollector(viewModel, available, uiState))
    }

    // Children draw in order, so the background goes first and the top bar and list are drawn over
    // it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(InvitePageBg),
    ) {
        // Fixed at 360 dp and outside the LazyColumn, so it stays put behind the top of the screen
        // while the cards scroll over it.
        InviteFirstScreenBackground(
            modifier = Modifier
                .fillMaxWidth()
                .height(360.dp),
        )
        Column(modifier = Modifier.fillMaxSize()) {
            // statusBarsPadding is applied before the 48 dp height, so the bar sits below the
            // status bar and its content area stays 48 dp tall.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InviteTopBar(onBack)
                Text("邀请有礼", color = inkText, style = MaterialTheme.typography.headlineSmall)
            }
            // weight(1f) gives the refresh box all the height left under the top bar.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = pullState,
                indicator = {
                    if (state.refreshing) {
                        // The indicator is drawn only while state.refreshing is true; while the
                        // user is still dragging, no indicator is drawn.
                        AppPullRefreshIndicator(
                            isRefreshing = state.refreshing,
                            pullFraction = pullState.distanceFraction,
                            modifier = Modifier.align(Alignment.TopCenter),
                        )
                    }
                },
            ) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The branches are checked in order, so the loading case wins over the
                    // unavailable notice while no info has arrived.
                    when {
                        // The spinner shows only while loading with no info; once info exists,
                        // later reloads keep the current content on screen.
                        state.loading && info == null -> item { InviteLoadingState() }
                        // A finished load with no info and info marked unavailable both end here
                        // and show the same notice.
                        info == null || !available -> item { EmptyState(text = "邀请活动暂未开放") }
                        else -> {
                            item {
                                InviteCodeCard(
                                    info = info,
                                    onCopy = { context.copyToClipboard(it) },
                                )
                            }
                            item { InviteStatsCard(info) }
                            // The rules card is added only for non-blank rules; null or
                            // whitespace-only text adds no item.
                            info.rules?.takeIf { it.isNotBlank() }?.let { rules ->
                                item {
                                    SectionCard {
                                        Text("活动规则", style = MaterialTheme.typography.titleMedium, color = inkText, fontWeight = FontWeight.SemiBold)
                                        Text(rules, style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 8.dp))
                                    }
                                }
                            }
                            item {
                                Text("邀请记录", style = MaterialTheme.typography.titleMedium, color = inkText, fontWeight = FontWeight.SemiBold)
                            }
                            // With no records, one item shows either a spinner while records load
                            // or the empty text.
                            if (state.records.isEmpty()) {
                                item {
                                    if (state.recordsLoading) InviteLoadingState() else EmptyState(text = "暂无邀请记录")
                                }
                            } else {
                                // Rows are looked up by index into state.records, so they always
                                // match the records in the state snapshot read above.
                                items(count = state.records.size) { index ->
                                    InviteRecordRow(state.records[index])
                                }
                                // The footer appears only after at least one record, which is why
                                // isEmpty is passed as a constant false.
                                item { LoadingFooter(hasMore = state.hasMore, isEmpty = false) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A blank title falls back to the default heading. The reward line joins the bean sentence and the
 * discount text with a Chinese comma, so a reward of "5" plus a discount gives both parts, either
 * one alone gives one part, and the line is skipped when both are blank.
 */
@Composable
private fun InviteCodeCard(info: InviteInfoData, onCopy: (String?) -> Unit) {
    SectionCard(shape = RoundedCornerShape(16.dp)) {
        Text(
            info.title?.takeIf { it.isNotBlank() } ?: "邀请好友",
            style = MaterialTheme.typography.titleLarge,
            color = inkText,
            fontWeight = FontWeight.Bold,
        )
        val reward = info.rewardBeans?.takeIf { it.isNotBlank() }
        val discount = info.discountText?.takeIf { it.isNotBlank() }
        if (reward != null || discount != null) {
            Text(
                listOfNotNull(reward?.let { "每邀请一位好友下单得 ${formatBeans(it)} 云小豆" }, discount).joinToString("，"),
                style = MaterialTheme.typography.bodyMedium,
                color = ctaOrange,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Code and link rows share the same copy callback, which gets the raw field value.
        InviteCopyRow(label = "我的邀请码", value = info.resolvedCode, onCopy = onCopy)
        InviteCopyRow(label = "邀请链接", value = info.shareUrl, onCopy = onCopy)
    }
}

/**
 * The visible text falls back to "--" for null or blank values, but the copy button always passes
 * the raw value, which may be null or blank.
 */
@Composable
private fun InviteCopyRow(label: String, value: String?, onCopy: (String?) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(InvitePageBg)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the remaining width, so the copy button keeps its size at the end
        // of the row and long values wrap to at most two lines.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = subText)
            Text(
                value?.takeIf { it.isNotBlank() } ?: "--",
                style = MaterialTheme.typography.bodyMedium,
                color = inkText,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
        }
        TextButton(onClick = { onCopy(value) }) {
            Text("复制", color = brandBlue)
        }
    }
}

/**
 * Three equal-weight columns; a null invite count shows 0, while both bean totals are passed to
 * formatBeans unchanged.
 */
@Composable
private fun InviteStatsCard(info: InviteInfoData) {
    SectionCard(shape = RoundedCornerShape(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            InviteStat(value = "${info.inviteCount ?: 0}", label = "已邀请", modifier = Modifier.weight(1f))
            InviteStat(value = formatBeans(info.rewardBeansTotal), label = "累计奖励", modifier = Modifier.weight(1f))
            InviteStat(value = formatBeans(info.cloudBeans), label = "云小豆余额", modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Centers the value over its label inside whatever width the caller's modifier gives.
 */
@Composable
private fun InviteStat(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleLarge, color = inkText, fontWeight = FontWeight.Bold)
        Text(label, style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * The left column shows the invitee, then the time and order number only when they are non-blank.
 * The right column shows the reward, with a null reward shown as +0, and an optional status.
 */
@Composable
private fun InviteRecordRow(record: InviteRecordItem) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(record.inviteeMobile ?: "--", style = MaterialTheme.typography.bodyMedium, color = inkText, fontWeight = FontWeight.SemiBold)
                record.time?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 4.dp))
                }
                record.orderNo?.takeIf { it.isNotBlank() }?.let {
                    Text("订单号：$it", style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 2.dp))
                }
            }
            // Keeps a 12 dp gap so a long invitee line in the weighted column never touches the
            // reward text.
            Spacer(Modifier.width(12.dp))
            Column(horizontalAlignment = Alignment.End) {
                Text("+${record.rewardBeans ?: 0} 云小豆", style = MaterialTheme.typography.bodyMedium, color = ctaOrange, fontWeight = FontWeight.Bold)
                record.rewardStatusText?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = subText, textAlign = TextAlign.End, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

/**
 * A back icon button only; the caller places it and supplies onBack.
 */
@Composable
internal fun InviteTopBar(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = inkText
        )
    }
}

/**
 * Shared by the first-load and records-loading cases of the invite list.
 */
@Composable
internal fun InviteLoadingState() {
    // A fixed 360 dp height keeps the area's size while content loads.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp),
        contentAlignment = Alignment.Center
    ) {
        AppPageLoading()
    }
}

/**
 * Three layers in drawing order: the diagonal base gradient, the Canvas glows and rings, then the
 * vertical sheen and fade on top.
 */
@Composable
internal fun InviteFirstScreenBackground(
    modifier: Modifier = Modifier
) {
    // With the caller's fixed 360 dp height, heightPx is that height in pixels, for example 1080
    // px at density 3.
    BoxWithConstraints(modifier = modifier) {
        // Sizes in pixels, taken straight from the constraints
        val widthPx = constraints.maxWidth.toFloat()
        // Height is at least 1 px so the gradient ends below never collapse to zero length when
        // the box has no height; width is not clamped, so a zero width gives zero radii.
        val heightPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)

        // The diagonal ends at 72% of the width and the full height: a 400×800 px box ends at
        // (288, 800).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colorStops = arrayOf(
                            0f to InviteHeroWarmStart,
                            0.28f to InviteHeroWarmMid,
                            0.58f to InviteHeroCoolMid,
                            0.82f to InviteHeroCoolEnd,
                            1f to InvitePageBg
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(widthPx * 0.72f, heightPx)
                    )
                )
        )

        // Soft glow spots and thin rings over the hero gradient
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Radii scale with width only, while centers use both axes. The brush center and
            // radius match the circle's, so each glow fades out exactly at its edge. For 400×800
            // px, this glow has radius 208 at (368, 64).
            val goldRadius = widthPx * 0.52f
            // The gold glow's center sits near the top-right corner, so part of it extends past
            // the right edge of the box.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(InviteGoldGlow.copy(alpha = 0.34f), Color.Transparent),
                    center = Offset(widthPx * 0.92f, heightPx * 0.08f),
                    radius = goldRadius
                ),
                radius = goldRadius,
                center = Offset(widthPx * 0.92f, heightPx * 0.08f)
            )

            // Lower-left glow: for 400×800 px this gives radius 192 at (32, 624).
            val purpleRadius = widthPx * 0.48f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(InvitePurpleGlow.copy(alpha = 0.16f), Color.Transparent),
                    center = Offset(widthPx * 0.08f, heightPx * 0.78f),
                    radius = purpleRadius
                ),
                radius = purpleRadius,
                center = Offset(widthPx * 0.08f, heightPx * 0.78f)
            )

            // Center glow: for 400×800 px this gives radius 144 at (248, 336).
            val coralRadius = widthPx * 0.36f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(InviteCoralGlow.copy(alpha = 0.14f), Color.Transparent),
                    center = Offset(widthPx * 0.62f, heightPx * 0.42f),
                    radius = coralRadius
                ),
                radius = coralRadius,
                center = Offset(widthPx * 0.62f, heightPx * 0.42f)
            )

            // Upper-left glow: for 400×800 px this gives radius 120 at (88, 144).
            val blueRadius = widthPx * 0.30f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(InviteBlueGlow.copy(alpha = 0.10f), Color.Transparent),
                    center = Offset(widthPx * 0.22f, heightPx * 0.18f),
                    radius = blueRadius
                ),
                radius = blueRadius,
                center = Offset(widthPx * 0.22f, heightPx * 0.18f)
            )

            // Stroke widths here are raw pixels, not dp, so the rings look thinner on denser
            // screens.
            drawCircle(
                color = Color.White.copy(alpha = 0.45f),
                radius = widthPx * 0.11f,
                center = Offset(widthPx * 0.78f, heightPx * 0.55f),
                style = Stroke(width = 1.5f)
            )
            // The violet ring sits just below and right of the white ring; for 400×800 px the
            // white ring has radius 44 at (312, 440) and this one has radius 28 at (344, 496).
            drawCircle(
                color = InviteVioletGlow.copy(alpha = 0.18f),
                radius = widthPx * 0.07f,
                center = Offset(widthPx * 0.86f, heightPx * 0.62f),
                style = Stroke(width = 1.2f)
            )
        }

        // Drawn after the Canvas, so it lies over the glows: a white sheen at the top and a fade
        // into InvitePageBg at the bottom, ending at heightPx.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.White.copy(alpha = 0.18f),
                            0.22f to Color.Transparent,
                            0.72f to Color.Transparent,
                            1f to InvitePageBg
                        ),
                        startY = 0f,
                        endY = heightPx
                    )
                )
        )
    }
}
