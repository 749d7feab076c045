/*
 * Builds the contact screen: an online-service entry, optional tutorial category tabs, and a
 * tutorial list with pull-to-refresh and scroll-driven loading of further pages. UI state comes
 * from ContactUsViewModel, and every action returns to it through callback objects remembered per
 * ViewModel. A snapshotFlow watches the list layout and feeds each change of (last visible index,
 * total count) to a collector. That collector also holds the live State so it can check the latest
 * paging flags.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.solmelia.app.data.remote.dto.TutorialArticle
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.AppPullRefreshIndicator
import com.solmelia.app.ui.components.EmptyState
import com.solmelia.app.ui.components.LoadingFooter
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.util.resolveImageUrl
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 联系客服：在线客服（微信小程序）、教程分类与教程列表。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactUsScreen(
    onBack: () -> Unit,
    onRoute: (String) -> Unit,
    viewModel: ContactUsViewModel = viewModel(),
) {
    // Kept as a State (not delegated) so the load-more collector reads the latest value.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    // This plain value serves only the current composition. The State object itself, uiState, is
    // what the long-lived collector receives.
    val state = uiState.value
    MessageHost(viewModel)

    // The list and pull states are remembered across recompositions, so scroll position and pull
    // progress survive state updates.
    val listState = rememberLazyListState()
    val pullState = rememberPullToRefreshState()
    // Each callback object is created once per ViewModel and used as a function value. The same
    // instance is passed on every recomposition unless the ViewModel changes.
    val onRefresh = remember(viewModel) { ContactUsRefreshFunction(viewModel) }
    val onSelectCategory = remember(viewModel) { ContactUsSelectCategoryFunction(viewModel) }
    val onOpenOnlineService = remember(viewModel) { ContactUsOpenOnlineServiceFunction(viewModel) }

    // Keyed on listState and viewModel, so the collection restarts only if either of them is
    // replaced, not on every state change.
    LaunchedEffect(listState, viewModel) {
        snapshotFlow {
            // Emits the index of the last visible item (-1 when nothing is laid out) paired with
            // the total item count. distinctUntilChanged drops repeats. For example, (7, 10)
            // followed by (7, 10) is skipped, while (9, 10) reaches the collector.
            val layoutInfo = listState.layoutInfo
            (layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) to layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collect(ContactUsLoadMoreCollector(viewModel, uiState))
    }

    SubPageScaffold(title = "联系客服", onBack = onBack) { modifier ->
        val showInitialLoading = state.initialLoading && state.tutorials.isEmpty()
        // The indicator is drawn only while refreshing and not during the first load, which has
        // its own page spinner. A pull that has not yet triggered a refresh therefore shows no
        // indicator.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = modifier.fillMaxSize(),
            state = pullState,
            indicator = {
                if (state.refreshing && !showInitialLoading) {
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
                // The service card is always the first item, whatever the loading or empty state.
                item {
                    OnlineServiceCard(loading = state.serviceLoading, onClick = onOpenOnlineService)
                }
                // The heading and the tab row are added only when categories exist, so an empty
                // category list leaves no blank row.
                if (state.categories.isNotEmpty()) {
                    item {
                        Text("使用教程", style = MaterialTheme.typography.titleMedium, color = inkText, fontWeight = FontWeight.SemiBold)
                    }
                    item {
                        val categories = state.categories
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both the content type lookup and the item renderer are built from
                            // the same categories list captured here, so the indices given by
                            // count line up with both.
                            items(
                                count = categories.size,
                                contentType = ItemTypeLookup(NullItemContentType, categories),
                                itemContent = TutorialCategoryItem(categories, state.selectedCategoryId, onSelectCategory),
                            )
                        }
                    }
                }
                when {
                    // The page spinner replaces the list only while nothing is loaded yet. If
                    // tutorials already exist, they stay visible during a later load.
                    showInitialLoading -> item { AppPageLoading(Modifier.fillMaxWidth().padding(vertical = 48.dp)) }
                    // Reached only when not in the initial load, so an empty result shows the
                    // empty message instead of a spinner.
                    state.tutorials.isEmpty() -> item { EmptyState(text = "暂无教程") }
                    else -> {
                        // Items are addressed by index with no key, so each row's identity follows
                        // its position in the list.
                        items(count = state.tutorials.size) { index ->
                            val article = state.tutorials[index]
                            // An article with a null id renders normally, but tapping it does
                            // nothing.
                            TutorialCard(
                                article = article,
                                onClick = { article.id?.let { onRoute(Routes.tutorialDetail(it)) } },
                            )
                        }
                        // The footer follows the tutorials. isEmpty is false here because this
                        // branch runs only when the list has items.
                        item { LoadingFooter(hasMore = state.hasMore, isEmpty = false) }
                    }
                }
            }
        }
    }
}

/** 教程分类标签。 */
@Composable
internal fun CategoryTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // Uses the same pill styling as the balance filter chips. maxLines = 1 keeps long labels from
    // wrapping inside the horizontal row.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) brandBlue else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        color = if (selected) Color.White else subText,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 1,
    )
}

@Composable
private fun OnlineServiceCard(loading: Boolean, onClick: () -> Unit) {
    // The click is disabled while serviceLoading is true, so taps during a pending request do not
    // call onClick again.
    SectionCard(modifier = Modifier.clickable(enabled = !loading, onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(brandBlueLight, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.SupportAgent, contentDescription = null, tint = brandBlue)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("在线客服", style = MaterialTheme.typography.titleMedium, color = inkText, fontWeight = FontWeight.SemiBold)
                Text(
                    "通过微信小程序联系客服",
                    style = MaterialTheme.typography.bodySmall,
                    color = subText,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // The trailing arrow is swapped for a spinner while loading, which shows why the card
            // is not responding to taps.
            if (loading) {
                AppLoadingIndicator()
            } else {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = subText)
            }
        }
    }
}

@Composable
private fun TutorialCard(article: TutorialArticle, onClick: () -> Unit) {
    SectionCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The cover and its spacer are both inside the let, so a missing or unresolvable image
            // leaves no gap before the text.
            resolveImageUrl(article.coverImage)?.let { cover ->
                AsyncImage(
                    model = cover,
                    contentDescription = article.title,
                    modifier = Modifier
                        .size(width = 96.dp, height = 64.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    article.title ?: "教程",
                    style = MaterialTheme.typography.titleSmall,
                    color = inkText,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank summaries are skipped like null ones. When present, the summary is limited
                // to two lines with an ellipsis.
                article.contentSummary?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = subText,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // The date line is omitted entirely when absent or blank, unlike the balance card,
                // which always reserves a line for it.
                article.createdAt?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = subText, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}
