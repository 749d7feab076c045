/*
 * Builds the promotion page from the view model's PromoActivityUiState. The page has a banner with
 * navigation tiles, a product list filtered by group tabs, an optional recharge-gift section and
 * an invite section. State is collected once in PromoActivityScreen and passed down. Pure helper
 * functions such as groupTabs, filteredItems and priceParts derive tab order, visible items, price
 * pieces and display strings from that state. The banner and the product section call the same
 * helpers, so their tab and price choices agree. The banner's recharge tile scrolls to an offset
 * that the recharge section writes into shared state on each layout. Buy and recharge taps check
 * login through the view model before calling onNavigate with a route from Routes.
 */
package com.solmelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.data.remote.dto.InviteInfoData
import com.solmelia.app.data.remote.dto.MallPackage
import com.solmelia.app.data.remote.dto.PromoCurrentData
import com.solmelia.app.data.remote.dto.PromoItem
import com.solmelia.app.data.remote.dto.RechargeTier
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.EmptyState
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.theme.BrandBlue
import com.solmelia.app.ui.theme.H5Gutter
import com.solmelia.app.ui.theme.InkText
import com.solmelia.app.ui.theme.SubText
import com.solmelia.app.ui.theme.SurfaceWhite
import com.solmelia.app.ui.theme.accentCoral
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.ctaGradient
import com.solmelia.app.ui.theme.ctaOrange
import com.solmelia.app.ui.theme.ctaRed
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.theme.surfaceWhite
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Hosts the whole page in one vertically scrolling column. The banner is always drawn. The middle
 * shows loading, products or an empty state, and the recharge and ambassador sections appear only
 * when their conditions hold. When the user is not logged in, a toast is shown before
 * onLoginRequired is called. onNavigate receives a ready-built route string and nothing else.
 */
@Composable
fun PromoActivityScreen(
    onBack: () -> Unit,
    onLoginRequired: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: PromoActivityViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Each new state emitted by the view model triggers recomposition, and every section below
    // reads from this one snapshot.
    val uiState by viewModel.state.collectAsState()
    // The column, the banner's scroll callbacks and the recharge section's position callback all
    // use this one scroll state, so their offsets share one coordinate system.
    val scrollState = rememberScrollState()
    // Scroll calls are launched in this composition-bound scope, so they are cancelled if the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Scroll target for onRecharge, in pixels. 1400 is used until the recharge section
    // reports its position, and the last reported value stays if that section later leaves the
    // layout.
    val rechargeSectionScrollY = remember { mutableStateOf(1400) }

    // All sections live inside this scrolling column, so scrollState.value is the distance the
    // whole page has moved.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PromoBanner(
            state = uiState,
            onBack = onBack,
            onProducts = {
                coroutineScope.launch {
                    // The products tile hands the shared scroll state to scrollToFixedOffset from
                    // a coroutine, so the tap handler itself returns at once.
                    scrollToFixedOffset(scrollState)
                }
            },
            onRecharge = {
                coroutineScope.launch {
                    // The MutableState object is passed, not its value, so the scroll reads
                    // whatever offset the recharge section reported most recently.
                    scrollToRechargeSection(scrollState, rechargeSectionScrollY)
                }
            },
        )

        Column(
            modifier = Modifier.padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Loading is checked first, so while loading neither products nor the empty state
            // show, even when an earlier promo is still in state.
            if (uiState.loading) {
                AppPageLoading(modifier = Modifier.fillMaxWidth().height(260.dp))
            } else if (uiState.promo != null) {
                // The selectGroup reference is remembered per view model, so ProductSection gets
                // the same lambda instance across recompositions.
                ProductSection(
                    state = uiState,
                    onSelectGroup = remember(viewModel) { viewModel::selectGroup },
                    onBuy = remember(context, viewModel, onLoginRequired, onNavigate) {
                        { item: PromoItem ->
                            val product = item.product
                            // A missing product id is checked before login, so a broken item only
                            // shows an error toast and never sends the user to login.
                            when {
                                product?.id == null -> {
                                    context.toast("商品信息异常")
                                }

                                !viewModel.isLoggedIn() -> {
                                    context.toast("请先登录")
                                    onLoginRequired()
                                }

                                else -> {
                                    // The order route carries the product id, name and intro, plus
                                    // the package id when the item has one, and the item's
                                    // resolved group id.
                                    onNavigate(
                                        Routes.mallOrder(
                                            productId = product.id,
                                            name = product.name,
                                            intro = product.intro,
                                            packageId = item.packageInfo?.id,
                                            groupId = item.resolvedGroupId,
                                        ),
                                    )
                                }
                            }
                        }
                    },
                )
            } else {
                // Reached only when loading has finished and there is no promo.
                EmptyState(text = "暂无进行中的活动")
            }

            // Uses the same test as hasGifts in the banner, so when the gift tile is shown this
            // section exists to be scrolled to.
            if (uiState.rechargeEnabled && uiState.giftTiers.isNotEmpty()) {
                RechargeBenefitSection(
                    tiers = uiState.giftTiers,
                    modifier = Modifier.onGloballyPositioned { coordinates ->
                        val top = scrollState.value + coordinates.positionInRoot().y
                        // positionInRoot moves as the page scrolls, so adding the current scroll
                        // converts it to an offset inside the scroll content. For example,
                        // scrolled 300 px with the section at y 900 in the root gives 1200 stored.
                        rechargeSectionScrollY.value = top.roundToInt()
                    },
                    onRecharge = remember(viewModel, context, onLoginRequired, onNavigate) {
                        { tier: RechargeTier ->
                            if (!viewModel.isLoggedIn()) {
                                // Same login gate as the buy path, but there is no product check
                                // because a tier always has the data this call needs.
                                context.toast("请先登录")
                                onLoginRequired()
                            } else {
                                // Only the tier's recharge amount is forwarded; gift values are
                                // for display only.
                                onNavigate(Routes.recharge(amount = tier.rechargeAmount))
                            }
                        }
                    },
                )
            }

            // Depends on promo alone; a null inviteInfo still renders the section with the default
            // subtitle.
            if (uiState.promo != null) {
                AmbassadorSection(
                    inviteInfo = uiState.inviteInfo,
                    onInviteClick = remember(onNavigate) {
                        {
                            // 跳转拉新管理
                            onNavigate("invite_center")
                        }
                    },
                )
            }
        }
    }
}

// Banner gradient colours.
private val PromoBannerEnd = Color(0xFFF5F0FF)
/**
 * Start colour of the banner gradient, which ends in PromoBannerEnd.
 */
private val SoftBlue = Color(0xFFDCE8FF)

// ---------------- Top banner ----------------

/**
 * Top banner of the promo screen: back button, tag pill, title (split into a
 * black head and a red tail), subtitle, time line and up to two nav tiles.
 */
@Composable
private fun PromoBanner(
    state: PromoActivityUiState,
    onBack: () -> Unit,
    onProducts: () -> Unit,
    onRecharge: () -> Unit
) {
    // The gradient is on the outer box, and statusBarsPadding is on the inner column, so the
    // background also fills the area under the status bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            // Light blue → lavender gradient background.
            .background(Brush.linearGradient(listOf(SoftBlue, Color(0xFFEFF4FF), PromoBannerEnd)))
    ) {
        // Status-bar padding comes before the content padding, so the back button sits 8 dp below
        // the status bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 18.dp)
        ) {
            // Back control — translucent white so it reads against the banner.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(surfaceWhite.copy(alpha = 0.86f))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                // "返回" is the content description that accessibility services read for the back
                // icon.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = inkText)
            }

            val promo = state.promo
            // Without a promo, the banner shows only the back button and the gradient.
            if (promo != null) {
                Spacer(Modifier.height(14.dp))
                // Tag, title and subtitle are each trimmed, and a null or blank value hides its
                // text entirely instead of leaving an empty gap.
                promo.tag?.trim()?.takeIf { it.isNotBlank() }?.let { tag ->
                    // Tag pill
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(brush = ctaGradient())
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(tag, color = Color.White,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold)
                    }
                }
                // orEmpty turns null into "", so null and blank titles are both skipped by the
                // same takeIf.
                promo.title?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { title ->
                    // Hero title — the tail after the last full stop is drawn in red.
                    Text(
                        text = splitTitle(title),
                        style = MaterialTheme.typography.displayLarge,
                        color = inkText,
                        modifier = Modifier.padding(top = 14.dp)
                    )
                }
                // The subtitle is also used by productNavDescPrefix as the product tile's fallback
                // description.
                promo.subtitle?.trim()?.takeIf { it.isNotBlank() }?.let { subtitle ->
                    // Paragraph
                    Text(subtitle, modifier = Modifier.padding(top = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = inkText.copy(alpha = 0.62f))
                }
                // With neither a start nor an end time the line is hidden.
                promoTimeText(promo)?.let { timeStr ->
                    // Promo time line, shown only when there is text for it.
                    Text(timeStr, modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = inkText.copy(alpha = 0.50f))
                }

                // Nav tiles: the product tile needs at least one product, the gift
                // tile needs recharge enabled and at least one gift tier. The whole
                // row is hidden when neither is available.
                val hasProducts = state.items.isNotEmpty()
                // Also requires promo, since this code is inside the promo check; the recharge
                // section below does not.
                val hasGifts = state.rechargeEnabled && state.giftTiers.isNotEmpty()
                // Each tile takes weight(1f), so a single tile fills the row and two tiles split
                // it evenly.
                if (hasProducts || hasGifts) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        if (hasProducts) {
                            // Admin-configurable, with a built-in fallback.
                            val cardDesc = promo.cardSubtitle?.trim()?.takeIf { it.isNotBlank() }
                            // The product tile title uses cardTitle, else productNavTitle. If
                            // cardSubtitle is set it is the whole description with no red tail.
                            // Otherwise the description is the prefix plus productNavDescEm in
                            // red, for example "subtitle，" followed by "低至19.90元起".
                            NavCard(promo.cardTitle?.trim()?.takeIf { it.isNotBlank() }
                                    ?: productNavTitle(state),
                                cardDesc ?: productNavDescPrefix(state),
                                if (cardDesc == null) productNavDescEm(state) else "",
                                Modifier.weight(1f), onProducts)
                        }
                        if (hasGifts) {
                            // The gift tile uses cardTitle1 and cardSubtitle1 with fixed
                            // fallbacks. Its emphasis is always empty, so no part of the
                            // description is highlighted.
                            val giftDesc = promo.cardSubtitle1?.trim()?.takeIf { it.isNotBlank() }
                            // Taps go to onRecharge, which scrolls to the recharge section's last
                            // reported offset.
                            NavCard(promo.cardTitle1?.trim()?.takeIf { it.isNotBlank() } ?: "充值有礼",
                                giftDesc ?: "最高赠送云豆", "",
                                Modifier.weight(1f), onRecharge)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Clickable nav tile: a title and a description whose emphasised tail is
 * drawn bold and red.
 */
@Composable
private fun NavCard(
    title: String, desc: String, em: String,
    modifier: Modifier, onClick: () -> Unit
) {
    // Clip comes before background and clickable, so the ripple stays inside the rounded shape.
    // Padding comes last, so the padded area is also tappable.
    Column(modifier = modifier.clip(RoundedCornerShape(16.dp)).background(surfaceWhite)
        .clickable(onClick = onClick).padding(12.dp)) {
        Text(title, style = MaterialTheme.typography.displayMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            buildAnnotatedString {
                // The emphasised part is appended even when empty; an empty span draws nothing, so
                // the gift tile shows plain text.
                append(desc)
                withStyle(SpanStyle(color = Color(0xFFEF476F),
                    fontWeight = FontWeight.Bold)) { append(em) }
            },
            style = MaterialTheme.typography.bodySmall, color = inkText.copy(alpha = 0.62f)
        )
    }
}

// ---------------- Content, parsing & helpers ----------------

/**
 * Renders the promo title: everything up to the LAST 。 is black and the
 * trailing clause is red.
 */
private fun splitTitle(title: String): AnnotatedString {
    // A title with no 。 stays all black instead of splitting mid-phrase.
    val endMark = '。'
    // The last 。 is used, so with "A。B。C", "A。B。" stays black and "C" is drawn in accentCoral
    // bold. If 。 is the final character, the coloured tail is empty.
    val idx = title.lastIndexOf(endMark)
    return if (idx >= 0) buildAnnotatedString {
        append(title.substring(0, idx + 1))
        withStyle(SpanStyle(color = accentCoral, fontWeight = FontWeight.Bold)) {
            append(title.substring(idx + 1))
        }
    } else AnnotatedString(title)
}

/**
 * The tabs row and the item list both come from groupTabs. When no item has a group id the row is
 * hidden and filteredItems returns every item.
 */
@Composable
private fun ProductSection(state: PromoActivityUiState, onSelectGroup: (Int) -> Unit, onBuy: (PromoItem) -> Unit) {
    SectionShell {
        val tabs = groupTabs(state)
        // An out-of-range selectedGroupIndex highlights the first tab, the tab filteredItems uses.
        val selectedIndex = if (state.selectedGroupIndex in tabs.indices) state.selectedGroupIndex else 0
        // With an empty tab list, selectedIndex is 0 but is never used.
        if (tabs.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The tab's position is reported, not its group id. filteredItems and
                // productNavTitle read selectedGroupIndex as a position in this same list.
                tabs.forEachIndexed { index, tab ->
                    GroupTab(label = tab.label, selected = index == selectedIndex, badge = null, onClick = { onSelectGroup(index) })
                }
            }
        }
        Column(
            modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each card gets its own price split, and recomposition recomputes it.
            filteredItems(state).forEach { item ->
                ProductCard(item = item, parts = priceParts(state, item), onBuy = { onBuy(item) })
            }
        }
    }
}

// Tab-style pill with a label, an optional badge in its top-end corner, and a tap handler.
@Composable
private fun GroupTab(label: String, selected: Boolean, badge: String?, onClick: () -> Unit) {
    // The box lets the badge overlay the pill's top-end corner without changing the pill's size.
    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(if (selected) Color(0xFFE8EDFF) else surfaceWhite)
                .border(1.dp, if (selected) Color.Transparent else inkText.copy(0.12f), RoundedCornerShape(999.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 24.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.bodyMedium,
                color = if (selected) brandBlue else inkText,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        }
        if (badge != null) {
            // The badge text "HOT" gets ctaRed; any other text gets brandBlue.
            Box(modifier = Modifier.align(Alignment.TopEnd).clip(RoundedCornerShape(3.dp)).background(if (badge == "HOT") ctaRed else brandBlue).padding(horizontal = 4.dp, vertical = 1.dp)) {
                Text(badge, style = MaterialTheme.typography.labelSmall, color = Color.White, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * A card shows the name with an optional marketing badge, the intro, tags, the package label, the
 * price or a fallback note, and a buy button. Missing optional parts are left out.
 */
@Composable
private fun ProductCard(item: PromoItem, parts: PriceParts?, onBuy: () -> Unit) {
  // The shadow is drawn before the clip, with clip = false, so it shows outside the rounded
  // corners while the content is clipped.
  Column(
    Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(22.dp), clip = false)
      .clip(RoundedCornerShape(22.dp)).background(surfaceWhite).padding(18.dp),
  ) {
    Row(verticalAlignment = Alignment.Top) {
      // weight(1f) lets a long name wrap and keeps the badge at the end of the row.
      Text(
        item.product?.name ?: "",
        Modifier.weight(1f),
        color = inkText,
        style = MaterialTheme.typography.headlineMedium,
      )
      val badge = item.marketingText?.trim()?.takeIf { it.isNotBlank() }
      if (badge != null) {
        Box(
          Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFFFF0EC))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
          Text(
            badge,
            color = ctaOrange,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
          )
        }
      }
    }

    val intro = item.product?.intro?.trim()?.takeIf { it.isNotBlank() }
    if (intro != null) {
      Text(
        intro,
        Modifier.padding(top = 8.dp),
        color = subText,
        style = MaterialTheme.typography.bodySmall,
      )
    }

    // A null tag list becomes empty, and blank entries are dropped after trimming, so a list of
    // only blanks hides the row.
    val tags =
      item.product?.tags.orEmpty()
        .mapNotNull { t -> t.trim().takeIf { it.isNotBlank() } }
    if (tags.isNotEmpty()) {
      Row(
        Modifier
          .horizontalScroll(rememberScrollState())
          .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        tags.forEach { t ->
          Text(
            t,
            Modifier
              .clip(RoundedCornerShape(999.dp))
              .background(Color(0xFFEFF6FF))
              .padding(horizontal = 10.dp, vertical = 5.dp),
            color = brandBlue,
            style = MaterialTheme.typography.labelSmall,
          )
        }
      }
    }

    Row(Modifier.padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text("套餐", color = subText, style = MaterialTheme.typography.labelSmall)
        Text(
          packageText(item.packageInfo),
          color = inkText,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.bodyMedium,
        )
      }

      // parts is null when there is neither a parseable package price nor a minimum price for the
      // product.
      if (parts == null) {
        Text("价格以下单页为准", color = subText, style = MaterialTheme.typography.bodySmall)
      } else {
        PriceText(parts)
      }
    }

    GradientButton("立即购买", Modifier.padding(top = 16.dp), onBuy)
  }
}

/**
 * integer holds the whole digits, and decimal is either "" or a dot plus two digits. from marks a
 * minimum price, which is shown with the "起" suffix.
 */
private data class PriceParts(
    val integer: String,
    val decimal: String,
    val from: Boolean,
)

@Composable
private fun PriceText(parts: PriceParts) {
    val t = MaterialTheme.typography
    /**
     * Everything is one line with maxLines 1 and Clip, so a price too wide for its space is cut
     * off instead of wrapping.
     */
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(fontSize = t.headlineSmall.fontSize)) { append("¥") }
            withStyle(SpanStyle(fontSize = t.displayMedium.fontSize)) { append(parts.integer) }
            // priceParts returns "" for whole amounts, so "20.00" shows as ¥20 with no decimal
            // span.
            if (parts.decimal.isNotBlank()) {
                withStyle(SpanStyle(fontSize = t.titleMedium.fontSize)) { append(parts.decimal) }
            }
            if (parts.from) {
                withStyle(
                    SpanStyle(
                        fontSize = t.bodyMedium.fontSize,
                        fontWeight = FontWeight.Normal
                    )
                ) { append("起") }
            }
        },
        color = ctaRed,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Clip,
        maxLines = 1
    )
}

@Composable
private fun RechargeBenefitSection(
    tiers: List<RechargeTier>,
    modifier: Modifier = Modifier,
    onRecharge: (RechargeTier) -> Unit
) {
    // The caller's modifier goes to the whole shell, so the position reported to the screen is the
    // shell's top, including its 22 dp top padding.
    SectionShell(background = Color(0xFFF3F6FB), modifier = modifier) {
        Text(
            text = "限时充值福利",
            modifier = Modifier.fillMaxWidth(),
            color = inkText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            text = "充值送云豆 福利不缺席",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = subText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Column(
            modifier = Modifier
                .padding(top = 16.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(surfaceWhite)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "充值豪礼",
                color = inkText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = "2026年5月22日-2026年6月18日期间，充值指定金额，最高可送88云豆。",
                modifier = Modifier.padding(top = 6.dp),
                color = subText,
                style = MaterialTheme.typography.bodySmall
            )
            Column(
                modifier = Modifier.padding(top = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying remember on both onRecharge and tier gives a new lambda when either
                // changes, so a row never fires for a stale tier.
                tiers.forEach { tier ->
                    val onRechargeTier = remember(onRecharge, tier) {
                        {
                            onRecharge(tier)
                        }
                    }
                    RechargeTierRow(
                        tier = tier,
                        onClick = onRechargeTier
                    )
                }
            }
        }
    }
}

@Composable
private fun RechargeTierRow(tier: RechargeTier, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF8FAFF))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // formatAmount gives "100" for "100.00", "99.50" for "99.5" and "0" for null or text
            // that does not parse.
            Text("${formatAmount(tier.rechargeAmount)}币", style = MaterialTheme.typography.titleMedium, color = inkText, fontWeight = FontWeight.Bold)
            // The gift line is hidden when no bonus field holds a positive number.
            formatGiftText(tier)?.let {
                Text(
                    it,
                    color = ctaOrange,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(ctaGradient())
                .clickable(onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 9.dp),
        ) {
            Text("充值", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/* ---------- 大使推广 ---------- */

// The ambassador section: a headline and subtitle above a card with the promotion steps and a button.
@Composable
private fun AmbassadorSection(
    inviteInfo: InviteInfoData?,
    onInviteClick: () -> Unit
) {
    SectionShell {
        Text(
            text = "云电脑之家 邀友领好礼",
            style = MaterialTheme.typography.headlineMedium,
            color = InkText,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        // The subtitle is prefixed with the invite title when one is present.
        val subtitle = ambassadorSubtitle(inviteInfo)
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = SubText,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
                .padding(top = 8.dp)
        )
        Column(
            modifier = Modifier
                .padding(top = 14.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(SurfaceWhite)
                .padding(18.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "推广4步走，达标领奖励",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = InkText
            )
            Column(
                modifier = Modifier.padding(top = 14.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The list index is zero-based, so the badges are numbered from 1 by adding one.
                ambassadorSteps.forEachIndexed { index, step ->
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Step number badge
                        Box(
                            modifier = Modifier.size(26.dp).clip(CircleShape).background(Color(0xFFEFF6FF)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = (index + 1).toString(),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = BrandBlue
                            )
                        }
                        Text(
                            text = step,
                            style = MaterialTheme.typography.bodySmall,
                            color = InkText,
                            modifier = Modifier.padding(start = 10.dp)
                        )
                    }
                }
            }
            GradientButton(
                "我要推广",
                Modifier.padding(top = 16.dp),
                onInviteClick
            )
        }
    }
}

/** 推广步骤，按顺序编号展示。 */
private val ambassadorSteps = listOf(
    "复制专属邀请码或分享邀请链接给好友",
    "好友通过邀请注册并登录",
    "好友完成首次购买",
    "达标后奖励发放到账户",
)

/**
 * Default background of SectionShell; the recharge section overrides it.
 */
private val PromoPageBg = Color(0xFFF7F9FF)

/**
 * The caller's modifier comes first, so anything it adds, such as a position callback, measures
 * the full-width shell, including its background and padding.
 */
@Composable
private fun SectionShell(
    background: Color = PromoPageBg,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = H5Gutter.promoPageInner, vertical = 22.dp),
        content = content
    )
}

@Composable
private fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The button always fills the width and is 44 dp tall. Clip comes before background and
    // clickable, so the ripple follows the pill shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(ctaGradient())
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}

// Group ids in the order of state.groups first, then any remaining ids in item order.
internal fun groupTabs(state: PromoActivityUiState): List<GroupTabModel> {
    // Tabs come only from ids that items carry, so a group with no items gets no tab. Example:
    // item groups [3,1,3,7] with state.groups ids [1,2,3] give groupIds [3,1,7]. The loop moves 1
    // and then 3, and 7 is appended, giving tabs [1,3,7].
    val groupIds = state.items.mapNotNull { it.resolvedGroupId }.distinct().toMutableList()
    // An empty result makes callers treat the page as ungrouped and list all items.
    if (groupIds.isEmpty()) return emptyList()
    val ordered = mutableListOf<Int>()
    // remove returns false after the first match, so a repeated id in state.groups cannot create a
    // second tab.
    state.groups.forEach { group ->
        group.id?.let { id ->
            if (groupIds.remove(id)) ordered.add(id)
        }
    }
    ordered.addAll(groupIds)
    return ordered.map { id ->
        val g = state.groups.find { it.id == id }
        GroupTabModel(
            key = id,
            label = g?.displayName ?: "分组$id"
        )
    }
}

/**
 * Once tabs exist, items without a resolved group id match no tab and are never listed.
 */
private fun filteredItems(state: PromoActivityUiState): List<PromoItem> {
    val tabs = groupTabs(state)
    if (tabs.isEmpty()) return state.items
    // An out-of-range index falls back to the first tab, the same fallback ProductSection uses
    // when it highlights a tab.
    val selected = tabs.getOrNull(state.selectedGroupIndex) ?: tabs.first()
    return state.items.filter { it.resolvedGroupId == selected.key }
}

/**
 * The product tile title follows the selected tab label, so switching tabs renames the tile.
 * Without tabs it uses the first item's product name only, then a fixed fallback.
 */
private fun productNavTitle(state: PromoActivityUiState): String {
    val tabs = groupTabs(state)
    val current = tabs.getOrNull(state.selectedGroupIndex)
        ?: tabs.firstOrNull()
        ?: return state.items.firstOrNull()?.product?.name?.trim()?.takeIf { it.isNotBlank() } ?: "活动商品"
    return current.label
}

/**
 * The trailing "，" separates the prefix from the red emphasis that NavCard appends after it.
 */
private fun productNavDescPrefix(state: PromoActivityUiState): String {
    val sub = state.promo?.subtitle?.trim()
    if (!sub.isNullOrBlank()) return "${sub}，"
    return "超值优选上云钜惠，"
}

private fun productNavDescEm(state: PromoActivityUiState): String {
    // The first non-blank marketing text across all items wins, not only items in the selected
    // group.
    val marketing = state.items.firstNotNullOfOrNull { item -> item.marketingText?.takeIf { it.isNotBlank() }?.trim() }
    if (!marketing.isNullOrBlank()) return marketing
    // Otherwise the first item with any price is used. For example, 19.9 as a minimum price gives
    // "低至19.90元起", and 20 as a package price gives "活动价20元".
    val item = state.items.firstOrNull { priceParts(state, it) != null } ?: return "点击查看活动价"
    val p = priceParts(state, item) ?: return "点击查看活动价"
    val price = "${p.integer}${p.decimal}"
    return if (p.from) "低至${price}元起" else "活动价${price}元"
}

private fun promoTimeText(promo: PromoCurrentData): String? {
    // Each time value keeps at most its first ten characters, so "YYYY-MM-DD hh:mm" shows as
    // "YYYY-MM-DD". A missing side stays empty, giving a line like "活动时间 X ~ ".
    val start = (promo.startTimeText ?: "").take(10)
    val end = (promo.endTimeText ?: "").take(10)
    if (start.isBlank() && end.isBlank()) return null
    return "活动时间 $start ~ $end"
}

/**
 * A null package means any package may be chosen. Otherwise the first non-blank of label, name and
 * displayDuration is shown trimmed, and "指定套餐" is used when all three are blank.
 */
private fun packageText(pkg: MallPackage?): String {
    if (pkg == null) return "全部套餐可选"
    return listOf(pkg.label, pkg.name, pkg.displayDuration)
        .firstOrNull { !it.isNullOrBlank() }?.trim() ?: "指定套餐"
}

private fun priceParts(state: PromoActivityUiState, item: PromoItem): PriceParts? {
    // A displayPrice that does not parse counts as missing, and the product's minimum price from
    // minPriceMap is used instead.
    val display = item.packageInfo?.displayPrice?.toDoubleOrNull()
    val final = display ?: item.product?.id?.let { state.minPriceMap[it] }
    val v = final ?: return null
    // Locale.ROOT forces "." as the decimal separator, so the split below works in locales that
    // use commas. For example, 19.9 becomes "19.90", split into "19" and ".90".
    val s = "%.2f".format(Locale.ROOT, v)
    val i = s.substringBefore(".")
    val d = s.substringAfter(".", "")
    // Falling back to the product's minimum price marks the price as a "from" price
    return PriceParts(i, if (d != "00") ".$d" else "", from = display == null)
}

/**
 * Whole values drop their decimals, and any other value is shown with exactly two decimals.
 */
private fun formatAmount(value: String?): String {
    val d = value?.toDoubleOrNull() ?: return "0"
    // The 1e-6 tolerance absorbs floating-point noise from parsing, so 100.0000001 still prints as
    // "100".
    return if (abs(d - round(d)) < 1e-6) round(d).toInt().toString() else "%.2f".format(Locale.ROOT, d)
}

/**
 * Uses the first of bonusBeans, bonusBalance, giftBeans and giftBalance that parses to a number
 * above zero. Zero, negative and unparseable values are skipped.
 */
private fun formatGiftText(tier: RechargeTier): String? {
    val bonus = listOf(tier.bonusBeans, tier.bonusBalance, tier.giftBeans, tier.giftBalance)
        .firstNotNullOfOrNull { s -> s?.toDoubleOrNull()?.takeIf { it > 0 } }
    // A non-whole bonus is printed with Double.toString, so 2.5 gives "赠送 2.5币", unlike
    // formatAmount's two fixed decimals.
    return bonus?.let {
        "赠送 ${if (abs(it - round(it)) < 1e-6) round(it).toInt().toString() else it.toString()}币"
    }
}

/**
 * A null invite info, a null title and a blank title all give the fixed sentence. A title is
 * joined to it with "，".
 */
private fun ambassadorSubtitle(inviteInfo: InviteInfoData?): String {
    val t = inviteInfo?.title?.trim()
    return if (t.isNullOrBlank()) "轻松邀友得奖励，云电脑随心用"
    else "$t，轻松邀友得奖励，云电脑随心用"
}
