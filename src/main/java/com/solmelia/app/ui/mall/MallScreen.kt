/*
 * Renders a shopping screen: a horizontally scrolling row of group tabs above a lazy list of
 * product cards, drawn from the state that MallViewModel exposes. On each resume the view model is
 * told the page is visible, along with the optional initial group id. When that id is non-null,
 * the caller's handler runs right after. Tapping a tab sends its index to selectGroup. Tapping a
 * card's buy button either reports an order through onOrder or calls onLogin, depending on the
 * view model's login flag. Private helpers turn a product's spec map into at most six label/value
 * cells, format prices to two decimals and strip tag markup from intro text.
 */
package com.solmelia.app.ui.mall

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.MallGroup
import com.solmelia.app.data.remote.dto.MallProduct
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.theme.AppShape
import com.solmelia.app.ui.theme.H5Gutter
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.ctaOrange
import com.solmelia.app.ui.theme.gradientTop
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mallAccentGradient
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.theme.subText
import java.util.Locale

/**
 * Entry composable for the screen. It picks one of three layouts in order: page loading wins over
 * everything, an empty group list shows centered text, and otherwise the tabs and product list
 * appear. While products are reloading, a translucent loading overlay sits above the list.
 */
@Composable
fun MallScreen(
    initialGroupId: Int? = null,
    onInitialGroupHandled: () -> Unit = {},
    onOrder: (Int?, String?, String?, Int?) -> Unit,
    onLogin: () -> Unit,
    viewModel: MallViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state emitted in the background
    // is picked up on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Wrapping both values in rememberUpdatedState lets the effect below, which is keyed only on
    // viewModel, read the newest id and callback on each resume without restarting.
    val latestInitialGroupId by rememberUpdatedState(initialGroupId)
    val latestOnInitialGroupHandled by rememberUpdatedState(onInitialGroupHandled)

    MessageHost(viewModel)
    // The body runs on every ON_RESUME, not only on first composition, so onPageVisible is called
    // again each time the screen returns to the foreground. onPauseOrDispose must close the block;
    // nothing is undone on pause here.
    LifecycleResumeEffect(viewModel) {
        viewModel.onPageVisible(latestInitialGroupId)
        // The handler runs only after onPageVisible has received a non-null id. A null id skips it
        // entirely.
        if (latestInitialGroupId != null) {
            latestOnInitialGroupHandled()
        }
        onPauseOrDispose { }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        when {
            state.loading -> AppPageLoading()
            state.groups.isEmpty() -> EmptyMall("暂无商品")
            else -> {
                MallTabs(
                    groups = state.groups,
                    selectedIndex = state.selectedIndex,
                    onSelect = { viewModel.selectGroup(it) },
                )
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = H5Gutter.mallContent,
                            top = 8.dp,
                            end = H5Gutter.mallContent,
                            bottom = 16.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The empty card is suppressed while products are loading. An empty list
                        // during a fetch therefore shows only the overlay, not a "no products"
                        // message.
                        if (state.products.isEmpty() && !state.loadingProducts) {
                            item { EmptyCard("当前套餐暂无商品") }
                        }
                        // A product with a null id is keyed by its hashCode. Compose requires
                        // every key in one LazyColumn to be distinct.
                        items(
                            state.products,
                            key = { it.id ?: it.hashCode() },
                            contentType = { null },
                        ) { product ->
                            MallProductCard(
                                product = product,
                                onBuy = {
                                    if (viewModel.isLoggedIn) {
                                        // The first resolved package is preferred, and each
                                        // argument falls back on its own to the product-level
                                        // field. For example, with no packages the call becomes
                                        // onOrder(id, durationText, firstPrice, packageId).
                                        val pkg = product.resolvedPackages.firstOrNull()
                                        onOrder(
                                            product.id,
                                            pkg?.duration ?: product.durationText,
                                            pkg?.price ?: product.firstPrice,
                                            pkg?.id ?: product.packageId,
                                        )
                                    } else {
                                        onLogin()
                                    }
                                },
                            )
                        }
                        // The prompt card is always the last item, including after the empty card.
                        item { StagePromptCard(productType = 1) }
                    }
                    // Declared after the LazyColumn inside the same Box, so it is drawn on top.
                    // The list stays visible through the 35% white veil.
                    if (state.loadingProducts) {
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(Color.White.copy(alpha = 0.35f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            AppPageLoading()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tab per group; the tab at selectedIndex gets bold dark text and a gradient underline.
 * Clicks report the tab's position in groups, not a group id.
 */
@Composable
private fun MallTabs(
    groups: List<MallGroup>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    // Padding is applied after horizontalScroll, so it becomes part of the scrolled content and
    // scrolls away with the first and last tabs.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(gradientTop)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = H5Gutter.mallContent, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        groups.forEachIndexed { i, group ->
            val active = i == selectedIndex
            // IntrinsicSize.Max sizes each column to its widest child, the label. The underline's
            // fillMaxWidth then matches the label's width.
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Max)
                    .clickable { onSelect(i) }
                    .height(50.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This spacer and the one after the underline share the 50dp height equally, which
                // centers the label and bar vertically.
                Spacer(Modifier.weight(1f))
                Text(
                    text = group.displayName,
                    color = if (active) inkText else Color(0x8A64748B),
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The bar keeps its 4dp height on inactive tabs and is only left unpainted.
                // Switching tabs therefore does not shift the layout.
                Box(
                    Modifier
                        .padding(top = 6.dp)
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .then(if (active) Modifier.background(mallAccentGradient()) else Modifier),
                )
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Builds one product card: name, optional intro, a two-column spec grid, a duration and price row,
 * and a full-width buy button. A ribbon overlays the top-right corner when the tag is non-blank.
 */
@Composable
fun MallProductCard(
    product: MallProduct,
    onBuy: () -> Unit,
) {
    // A blank tag counts as no tag, so no ribbon is drawn and the name loses its end padding.
    val tag = product.displayTag?.takeIf { it.isNotBlank() }
    val cardShape = AppShape.card
    // The shadow comes before clip with clip = false, so it is drawn outside the card outline. The
    // border is drawn last, over the white background.
    Box(
        Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = cardShape,
                clip = false,
                ambientColor = Color(0x14091221),
                spotColor = Color(0x14091221),
            )
            .clip(cardShape)
            .background(Color.White)
            .border(0.5.dp, Color(0x14091221), cardShape),
    ) {
        Column(
            Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 24.dp),
        ) {
            // Reserves 96dp at the end only when a ribbon occupies that corner.
            Text(
                text = product.displayName,
                modifier = if (tag != null) Modifier.padding(end = 96.dp) else Modifier,
                color = inkText,
                fontWeight = FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge,
            )
            val intro = product.displayIntro?.takeIf { it.isNotBlank() }
            if (!intro.isNullOrBlank()) {
                Text(
                    text = intro.stripHtml(),
                    modifier = Modifier.padding(top = 8.dp),
                    color = subText,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            val specs = productSpecs(product)
            if (specs.isNotEmpty()) {
                Spacer(Modifier.height(15.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Specs are grouped into rows of two. With three specs, the rows are [a, b]
                    // and [c].
                    specs.chunked(2).forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            row.forEach { (label, value) ->
                                SpecCell(
                                    label = label,
                                    value = value,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // A trailing weighted spacer keeps a lone cell at half width instead
                            // of stretching it across the row.
                            if (row.size == 1) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = "时长",
                        color = mutedText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Falls back from the product's duration text to the first package's
                    // displayDuration, then to a fixed label.
                    Text(
                        text = product.durationText
                            ?: product.resolvedPackages.firstOrNull()?.displayDuration
                            ?: "按时长",
                        color = inkText,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Text(text = "¥", color = ctaOrange, style = MaterialTheme.typography.bodyMedium)
                // Always shows firstPrice, formatted by formatPrice. A missing or non-numeric
                // value appears as 0.00.
                Text(
                    text = formatPrice(product.firstPrice),
                    color = ctaOrange,
                    style = MaterialTheme.typography.displayMedium,
                )
                Text(text = " 起", color = ctaOrange, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(14.dp))
            // The container is transparent and the padding is zero, so the gradient Box fills the
            // whole pill-shaped button.
            Button(
                onClick = onBuy,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                ),
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(mallAccentGradient())
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "立即开通",
                        fontSize = 17.sp,
                        lineHeight = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
        // Drawn after the Column inside the card's Box, so the ribbon sits above the content at
        // the top-end corner.
        if (tag != null) {
            ProductTagRibbon(tag, Modifier.align(Alignment.TopEnd))
        }
    }
}

/**
 * Single-line tag label capped at 220dp wide and ellipsized beyond that. Its shape rounds only the
 * top-end and bottom-start corners. The unclipped shadow is drawn before the clip, the same way as
 * on the card.
 */
@Composable
private fun ProductTagRibbon(
    text: String,
    modifier: Modifier = Modifier,
) {
    val ribbonShape = RoundedCornerShape(
        topStart = 0.dp,
        topEnd = 14.dp,
        bottomEnd = 0.dp,
        bottomStart = 8.dp,
    )
    Text(
        text = text,
        modifier = modifier
            .widthIn(max = 220.dp)
            .shadow(
                elevation = 7.dp,
                shape = ribbonShape,
                clip = false,
                ambientColor = Color(0x47F37021),
                spotColor = Color(0x47F37021),
            )
            .clip(ribbonShape)
            .background(mallAccentGradient())
            .padding(horizontal = 18.dp, vertical = 7.dp),
        color = Color.White,
        fontStyle = FontStyle.Italic,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * One spec tile: a muted label over a single-line, ellipsized value. Width comes from the caller's
 * modifier, here a row weight.
 */
@Composable
private fun SpecCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(AppShape.card)
            .background(brandBlueLight)
            .padding(12.dp),
    ) {
        Text(label, color = mutedText, style = MaterialTheme.typography.bodySmall)
        Text(
            text = value,
            modifier = Modifier.padding(top = 4.dp),
            color = inkText,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Full-screen centered message, used when there are no groups at all.
 */
@Composable
private fun EmptyMall(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = subText, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Card-styled message used as a list item, here for a group with no products.
 */
@Composable
fun EmptyCard(text: String) {
    SectionCard(shape = AppShape.card) {
        Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
            Text(text, color = subText, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Builds spec cells from the product's spec map, keeping at most six entries in the map's
 * iteration order. Only when none survive does it fall back to a single bandwidth cell.
 */
private fun productSpecs(product: MallProduct): List<Pair<String, String>> {
    // Spec keys about the package or period are not shown as cells.
    val hidden = setOf(
        "套餐",
        "周期",
        "订阅周期",
        "package",
        "package_name",
        "period",
        "period_days",
    )
    // Keys are trimmed and lowercased before matching. For example, " Period " becomes "period"
    // and is hidden, and any key containing 套餐 or 周期 is hidden too. Entries whose value is null or
    // blank after toString are dropped.
    val fromMap = product.specs
        ?.entries
        .orEmpty()
        .filter { (key, _) ->
            val normalized = key.trim().lowercase()
            normalized !in hidden &&
                !normalized.contains("套餐") &&
                !normalized.contains("周期")
        }
        .mapNotNull { (key, value) ->
            value?.toString()?.takeIf { it.isNotBlank() }?.let { key to it }
        }
        .take(6)

    if (fromMap.isNotEmpty()) {
        return fromMap
    }

    // Yields an empty list when bandwidthText is null. The card then omits the spec grid entirely.
    return listOfNotNull(
        product.bandwidthText?.let { "带宽" to it },
    ).take(6)
}

fun formatPrice(value: String?): String {
    val price = value?.toDoubleOrNull() ?: return "0.00"
    // Locale.ROOT keeps the decimal separator a dot whatever the device locale.
    return "%.2f".format(Locale.ROOT, price)
}

/**
 * Trimming happens after decoding, so a leading "&nbsp;" turns into a space and is then removed.
 * For example, "&nbsp;Hi" becomes "Hi".
 */
fun String.stripHtml(): String {
    // Removes anything shaped like a tag and decodes only these two entities, in this order. For
    // example, "<p>A&nbsp;&amp;B</p>" becomes "A &B". Other entities stay as written.
    return replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .trim()
}
