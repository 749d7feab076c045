/*
 * Draws a shop screen where products priced in cloud beans can be browsed and bought, with a
 * balance header, four shortcut buttons and a purchase dialog. CloudBeanShopScreen reads one state
 * object from CloudShopViewModel and sends refresh, paging, purchase and close events back to it,
 * so the product list, loading flags and the open dialog all live in the view model. The private
 * composables below only draw the values they are given and report taps through lambdas.
 * Navigation to the withdraw and record pages goes out through onNavigate with route constants.
 */
package com.solmelia.app.ui.cloudshop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.solmelia.app.data.remote.dto.CloudShopProduct
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.RefreshableList
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.components.copyToClipboard
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.theme.H5Gutter
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.ctaGradient
import com.solmelia.app.ui.theme.ctaRed
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mallAccentGradient
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.util.formatBeans
import com.solmelia.app.ui.util.resolveImageUrl

@Composable
fun CloudBeanShopScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    onLogin: () -> Unit,
    viewModel: CloudShopViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // updates are not applied while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    MessageHost(viewModel)

    // The block runs each time the lifecycle reaches RESUMED, not only on first composition, so
    // loadInfo runs again after returning from the withdraw or record pages. The Unit key keeps
    // recomposition from restarting the effect. The API requires onPauseOrDispose as the final
    // call, and it is empty because there is nothing to undo.
    LifecycleResumeEffect(Unit) {
        viewModel.loadInfo()
        onPauseOrDispose {}
    }

    // Products with a null id use their hashCode as the list key further down.
    SubPageScaffold(title = "云小豆商城", onBack = onBack) { modifier ->
        RefreshableList(
            items = state.products,
            isRefreshing = state.refreshing,
            onRefresh = viewModel::refresh,
            hasMore = state.hasMore,
            onLoadMore = viewModel::loadMore,
            emptyText = "暂无商品",
            isInitialLoading = state.initialLoading,
            modifier = modifier,
            contentPadding = PaddingValues(H5Gutter.cloudShopScroll, 12.dp),
            header = {
                Column {
                    BalanceHeader(state.cloudBeans)
                    Spacer(Modifier.height(12.dp))
                    // The buy shortcut has no product to buy yet, so it only shows a toast
                    // pointing to the list below. The other three actions leave this screen
                    // through onNavigate.
                    QuickActions(
                        onBuy = { ctx.toast("向下选择心仪商品") },
                        onWithdraw = { onNavigate(Routes.WITHDRAW_APPLY) },
                        onWithdrawRecords = { onNavigate(Routes.WITHDRAW_RECORDS) },
                        onPurchaseRecords = { onNavigate(Routes.PURCHASE_RECORDS) },
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("商品列表", style = MaterialTheme.typography.titleMedium, color = inkText)
                    Spacer(Modifier.height(8.dp))
                }
            },
            key = { it.id ?: it.hashCode() },
            itemContent = { product ->
                ProductCard(product = product, onBuy = { viewModel.openPurchase(product) })
            },
        )
    }

    // The dialog exists only while purchaseTarget is non-null. A card's exchange button calls
    // openPurchase for that product, and the dialog's close action calls closePurchase. purchasing
    // and purchaseResult are passed through so the dialog can show progress and the returned data.
    // onCopy puts the given text on the clipboard through the screen's context.
    state.purchaseTarget?.let { product ->
        PurchaseDialog(
            product = product,
            purchasing = state.purchasing,
            data = state.purchaseResult,
            onConfirm = viewModel::confirmPurchase,
            onCopy = { ctx.copyToClipboard(it) },
            onClose = viewModel::closePurchase,
        )
    }
}

@Composable
private fun BalanceHeader(cloudBeans: String?) {
    // The background is applied before the padding, so the gradient fills the whole rounded box
    // and the 20dp padding sits inside the coloured area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(mallAccentGradient(), RoundedCornerShape(24.dp))
            .padding(20.dp),
    ) {
        Column {
            Text(
                text = "云小豆余额",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
            // The balance arrives as a nullable string and is always shown through formatBeans
            // rather than as raw text.
            Text(
                formatBeans(cloudBeans),
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

@Composable
private fun QuickActions(
    onBuy: () -> Unit,
    onWithdraw: () -> Unit,
    onWithdrawRecords: () -> Unit,
    onPurchaseRecords: () -> Unit,
) {
    // 四个入口横向等分
    SectionCard {
        // Top alignment keeps the four icons level even if one of the longer labels wraps to a
        // second line.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            QuickAction(Icons.Filled.ShoppingBag, "购买", onBuy, Modifier.weight(1f))
            QuickAction(Icons.Filled.Savings, "提现", onWithdraw, Modifier.weight(1f))
            QuickAction(Icons.Filled.History, "提现记录", onWithdrawRecords, Modifier.weight(1f))
            QuickAction(Icons.AutoMirrored.Filled.ReceiptLong, "购买记录", onPurchaseRecords, Modifier.weight(1f))
        }
    }
}

@Composable
private fun QuickAction(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clickable comes before padding, so the tap target and ripple include the 6dp vertical
    // padding as well as the icon and label.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(brandBlueLight, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The 22dp icon is centred in the 44dp tinted square. Its description reuses the label
            // text.
            Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = brandBlue)
        }
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = inkText,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

@Composable
private fun ProductCard(product: CloudShopProduct, onBuy: () -> Unit) {
    // 内边距 18.dp
    SectionCard(contentPadding = PaddingValues(18.dp)) {
        Column {
            // When resolveImageUrl returns null, the tile shows a placeholder icon instead of
            // loading an image.
            val img = resolveImageUrl(product.imageUrl)
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 图标框：70.dp
                Box(
                    modifier = Modifier.size(70.dp).background(brandBlueLight, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (img != null) {
                        // The image matches the 70dp tile. Crop scales it to fill the square and
                        // cuts off whatever overflows.
                        AsyncImage(
                            model = img,
                            contentDescription = product.name,
                            modifier = Modifier.size(70.dp),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // The placeholder is decorative, so it has no content description.
                        Icon(Icons.Filled.ShoppingBag, contentDescription = null, tint = brandBlue)
                    }
                }
                Spacer(Modifier.size(12.dp))
                // The weight gives the text column all the width left after the 70dp tile and the
                // 12dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    // A product with no name falls back to the generic label "商品".
                    Text(
                        product.name ?: "商品",
                        style = MaterialTheme.typography.headlineMedium,
                        color = inkText,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The preformatted listedAtText is used in preference to the raw listedAt
                    // value. When both are null, the date line is left out entirely.
                    val date = product.listedAtText ?: product.listedAt
                    if (date != null) {
                        Text(
                            date,
                            style = MaterialTheme.typography.bodySmall,
                            color = subText,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted price text takes the free width and pushes the exchange button to
                // the right edge.
                Text(
                    "${formatBeans(product.priceBeans)} 云小豆",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ctaRed,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // A 999dp corner radius is larger than half the button height, so the corners
                // clamp to a full pill shape. The background and tap area both come before the
                // padding, so they cover the 24dp by 10dp inset too.
                Box(
                    modifier = Modifier
                        .background(ctaGradient(), RoundedCornerShape(999.dp))
                        .clickable(onClick = onBuy)
                        .padding(horizontal = 24.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tapping this label runs onBuy, which the screen wires to
                    // viewModel.openPurchase for this card's product.
                    Text("兑换", style = MaterialTheme.typography.labelMedium, color = Color.White)
                }
            }
        }
    }
}
