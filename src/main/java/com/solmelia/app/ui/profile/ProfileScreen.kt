package com.solmelia.app.ui.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.solmelia.app.R
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.captionTag
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.statValue
import com.solmelia.app.ui.util.formatMoney
import com.solmelia.app.ui.util.maskMobile
import kotlin.math.roundToInt

private val ProfileGridCardPadding = PaddingValues(vertical = 15.dp)
private val ProfileMenuDivider = Color(0xFFF5F5F5)
private val ProfileMenuPressed = Color(0xFFF9F9F9)
private val ProfileMenuArrowColor = Color(0xFFCCCCCC)
/**
 * Width to height is 3.75 to 1.
 */
private const val InviteBannerAspectRatio = 15f / 4f
/**
 * With zero vertical padding, the clickable area is just the icon plus its label.
 */
private val ProfileGridItemVerticalPadding = 0.dp
private val ProfileGridIconSize = 24.dp
private val ProfileGridLabelTopPadding = 4.dp
private val ProfileMenuIconSize = 20.dp

/**
 * One row of the menu card. iconRes wins over the vector icon, which is then only a fallback.
 */
private data class ProfileMenuRow(
    val title: String,
    val onClick: () -> Unit,
    val icon: ImageVector,
    val iconRes: Int? = null,
    val showBadge: Boolean = false,
)

@Composable
fun ProfileScreen(
    onNavigate: (String) -> Unit,
    onLogin: () -> Unit,
    viewModel: ProfileViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    MessageHost(viewModel)
    // Keyed on Unit, so recomposition does not restart it. Every resume refreshes the data and
    // starts unread polling, and the matching pause or dispose stops it, so polling never runs
    // while the screen is paused.
    LifecycleResumeEffect(Unit) {
        viewModel.refresh()
        viewModel.startUnreadPolling()
        onPauseOrDispose { viewModel.stopUnreadPolling() }
    }

    // The login state is read when the click happens, not when the lambda is built. When logged
    // out, only onLogin is called and the requested action is dropped, not queued.
    fun requireLogin(onLoggedIn: () -> Unit) {
        if (state.loggedIn) onLoggedIn() else onLogin()
    }

    // This is requireLogin followed by navigation to the given route.
    fun gotoYdRoute(route: String) {
        requireLogin { onNavigate(route) }
    }

    // The divider grey doubles as the page background, showing in the gaps between cards. The
    // whole page, banner included, scrolls as one.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ProfileMenuDivider)
            .verticalScroll(rememberScrollState()),
    ) {
        val density = LocalDensity.current
        // This holds the card's last measured height in pixels. It is written from onSizeChanged,
        // and the change recomposes the Box height and the offset.
        var cardHeight by remember { mutableIntStateOf(0) }
        val bannerHeight = 206.dp
        // The Box height grows by half the measured card height so that the part of the card
        // pushed below the banner still has room. cardHeight is 0 until the first onSizeChanged,
        // so on the first frame the Box is only the banner height. The integer division drops half
        // a pixel for odd heights: 301px gives 150px here, while the offset uses 150.5.
        val cardOverlap = with(density) { (cardHeight / 2).toDp() }
        Box(modifier = Modifier.fillMaxWidth().height(bannerHeight + cardOverlap)) {
            Image(
                painter = painterResource(R.drawable.user),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bannerHeight),
                contentScale = ContentScale.Crop,
            )
            // The banner image has no inset padding and draws under the status bar. This row's
            // statusBarsPadding keeps the greeting and avatar below it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp)
                    .padding(top = 28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    if (state.loggedIn) {
                        Text(
                            "Hi ${maskMobile(state.mobile)}",
                            color = Color.White,
                            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold, fontSize = 24.sp),
                        )
                        // The tag colour and text both depend only on the verified flag.
                        RealnameTag(verified = state.realnameVerified)
                    } else {
                        Text("登录 / 注册", color = Color.White, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.clickable(onClick = onLogin))
                        Text("登录后查看云豆与产品信息", color = Color.White.copy(alpha = 0.86f), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                    }
                }
                Image(
                    painter = painterResource(R.drawable.ic_profile_avatar_default),
                    contentDescription = "用户头像",
                    modifier = Modifier
                        .size(60.dp)
                        .clip(CircleShape)
                        .border(2.dp, Color.White.copy(alpha = 0.32f), CircleShape)
                        .background(Color.White),
                    contentScale = ContentScale.Crop,
                )
            }

            // ---- 用户卡片 ----
            H5UserCard(
                // 卡片垂直居中压在背景图底边上
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .onSizeChanged { cardHeight = it.height }
                    .offset {
                        // The offset runs in the placement phase, so it moves the card without
                        // changing the space it takes up. It puts the card's vertical centre on
                        // the banner's bottom edge. For example, at density 3 the banner is 618px;
                        // a 300px card gives y = 618 - 150 = 468.
                        IntOffset(
                            x = 0,
                            y = (with(density) { bannerHeight.toPx() } - cardHeight / 2f).roundToInt(),
                        )
                    },
                contentPadding = PaddingValues(horizontal = 15.dp, vertical = 20.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    ProfileStatItem(formatMoney(state.balance, "0.00"), "云豆", modifier = Modifier.weight(1f))
                    ProfileStatItem("${state.expiring}", "即将到期", modifier = Modifier.weight(1f))
                    ProfileStatItem("${state.activeTotal}", "产品数量", modifier = Modifier.weight(1f))
                }
            }
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // The card also shows while logged in and the banner flag is still unknown. This keeps
            // its space reserved so the content below does not jump when the flag arrives.
            val showInviteBannerCard = state.showInviteBanner || (state.loggedIn && !state.inviteBannerKnown)
            AnimatedVisibility(
                visible = showInviteBannerCard,
                enter = fadeIn(animationSpec = tween(220)) + expandVertically(animationSpec = tween(220)),
                exit = fadeOut(animationSpec = tween(180)) + shrinkVertically(animationSpec = tween(180)),
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (state.showInviteBanner) {
                                Modifier.clickable {
                                    requireLogin {
                                        onNavigate("invite_center")
                                    }
                                }
                            } else {
                                Modifier
                            },
                        ),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    if (state.showInviteBanner) {
                        Image(
                            painter = painterResource(R.drawable.yq08),
                            contentDescription = "分享有礼",
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(InviteBannerAspectRatio),
                            contentScale = ContentScale.FillWidth,
                        )
                    } else {
                        // The placeholder uses the same 15:4 ratio as the image, so swapping it
                        // for the banner keeps the height unchanged. At 330dp wide, both are 88dp
                        // tall.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(InviteBannerAspectRatio)
                                .background(Color(0xFFF0F0F0)),
                        )
                    }
                }
            }

            H5UserCard(
                contentPadding = ProfileGridCardPadding,
                elevation = 2.dp,
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Recharge is shown only when enabled; the slot stays reserved either way.
                        if (state.rechargeEnabled) {
                            ProfileGridItem(
                                icon = Icons.Filled.AccountBalanceWallet,
                                label = "充值云豆",
                                onClick = { requireLogin { onNavigate("recharge") } },
                                modifier = Modifier.weight(1f),
                                iconRes = R.drawable.ic_profile_recharge,
                                iconBackground = Color.White,
                            )
                        } else {
                            // The empty slot keeps four equal columns, so the other items do not
                            // shift when recharge is turned off.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                        ProfileGridItem(
                            icon = Icons.AutoMirrored.Filled.ReceiptLong,
                            label = "云豆明细",
                            onClick = { requireLogin { onNavigate("balance_logs") } },
                            modifier = Modifier.weight(1f),
                            iconRes = R.drawable.ic_profile_balance_log,
                            iconBackground = Color.White,
                        )
                        ProfileGridItem(
                            icon = Icons.AutoMirrored.Filled.ListAlt,
                            label = "我的订单",
                            onClick = { requireLogin { onNavigate("my_orders") } },
                            modifier = Modifier.weight(1f),
                            iconRes = R.drawable.ic_profile_my_orders,
                            iconBackground = Color.White,
                        )
                        ProfileGridItem(
                            icon = Icons.Filled.Storefront,
                            label = "云小豆商城",
                            onClick = { requireLogin { onNavigate("cloud_bean_shop") } },
                            modifier = Modifier.weight(1f),
                            iconRes = R.drawable.sc1,
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ProfileGridItem(
                            icon = Icons.Filled.CloudQueue,
                            label = "云账号管理",
                            onClick = { gotoYdRoute("cloud_account_manage") },
                            modifier = Modifier.weight(1f),
                            iconRes = R.drawable.ic_profile_cloud_account,
                            iconBackground = Color.White,
                        )
                        // Three spacers keep the single item at a quarter of the width, lined up
                        // under the first column of the row above.
                        Spacer(modifier = Modifier.weight(1f))
                        Spacer(modifier = Modifier.weight(1f))
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }

            // Notices need login. Contact and About navigate directly, without a login check.
            ProfileMenuListCard(
                listOf(
                    ProfileMenuRow(
                        title = "消息通知",
                        onClick = { requireLogin { onNavigate("notice") } },
                        icon = Icons.Filled.Notifications,
                        iconRes = R.drawable.ic_profile_notice,
                        showBadge = state.unreadCount > 0,
                    ),
                    ProfileMenuRow(
                        title = "联系客服",
                        onClick = { onNavigate("contact_us") },
                        icon = Icons.Filled.Info,
                        iconRes = R.drawable.ic_profile_customer_service,
                    ),
                    ProfileMenuRow(
                        title = "关于我们",
                        onClick = { onNavigate("about") },
                        icon = Icons.Filled.Info,
                        iconRes = R.drawable.zy5,
                    ),
                ),
            )

            // Logout shows only when logged in, so logout() is never offered to a logged-out user.
            if (state.loggedIn) {
                RowMenuCard(
                    icon = Icons.AutoMirrored.Filled.Logout,
                    title = "退出登录",
                    onClick = { viewModel.logout() },
                    titleColor = Color(0xFFDC2626),
                    iconTint = Color(0xFFDC2626),
                    iconRes = R.drawable.zy4,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

@Composable
private fun RealnameTag(verified: Boolean) {
    Box(
        modifier = Modifier
            .padding(top = 8.dp)
            .background(
                brush = Brush.linearGradient(
                    if (verified) {
                        listOf(Color(0xFF22C55E), Color(0xFF16A34A))
                    } else {
                        listOf(Color(0xFFFF6B6B), Color(0xFFEE5A6F))
                    },
                ),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            text = if (verified) "已实名" else "未实名",
            color = Color.White,
            style = MaterialTheme.typography.captionTag,
        )
    }
}

@Composable
private fun H5UserCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(15.dp),
    elevation: Dp = 2.dp,
    content: @Composable () -> Unit,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = elevation),
    ) {
        Box(modifier = Modifier.padding(contentPadding)) {
            content()
        }
    }
}

@Composable
private fun ProfileStatItem(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = Color(0xFF333333), style = MaterialTheme.typography.statValue)
        Text(label, color = Color(0xFF999999), style = MaterialTheme.typography.bodySmall.copy(fontSize = 14.sp), modifier = Modifier.padding(top = 6.dp))
    }
}

@Composable
private fun ProfileGridItem(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconUrl: String? = null,
    iconRes: Int? = null,
    iconBackground: Color = Color.Transparent,
) {
    // clickable comes before padding, so any padding set above is inside the touch area.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = ProfileGridItemVerticalPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The background defaults to transparent. Items that pass white draw a white square behind
        // the image.
        Box(
            modifier = Modifier
                .size(ProfileGridIconSize)
                .background(iconBackground),
            contentAlignment = Alignment.Center,
        ) {
            // iconRes wins over iconUrl, and both win over the vector icon. When either is set,
            // icon is only a required fallback and is not drawn.
            when {
                iconRes != null -> Image(painter = painterResource(iconRes), contentDescription = label, modifier = Modifier.size(ProfileGridIconSize), contentScale = ContentScale.Fit)
                iconUrl != null -> AsyncImage(model = iconUrl, contentDescription = label, modifier = Modifier.size(ProfileGridIconSize), contentScale = ContentScale.Fit)
                else -> Icon(icon, contentDescription = label, modifier = Modifier.size(ProfileGridIconSize), tint = brandBlue)
            }
        }
        Text(label, modifier = Modifier.padding(top = ProfileGridLabelTopPadding), color = Color(0xFF333333), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall.copy(fontSize = 14.sp))
    }
}

@Composable
private fun ProfileMenuListCard(rows: List<ProfileMenuRow>) {
    H5UserCard(
        contentPadding = PaddingValues(0.dp),
        elevation = 2.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            rows.forEachIndexed { index, row ->
                ProfileMenuListItem(row)
                // Dividers go only between rows, never after the last one. An empty list gives an
                // empty card.
                if (index != rows.lastIndex) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(ProfileMenuDivider),
                    )
                }
            }
        }
    }
}

@Composable
private fun ProfileMenuListItem(row: ProfileMenuRow) {
    // The source is remembered so the pressed state survives recomposition. Its state drives the
    // background swap below.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val background = if (pressed) ProfileMenuPressed else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = row.onClick,
            )
            .background(background)
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // Only iconRes and the vector icon are considered here; rows have no URL icons.
            when {
                row.iconRes != null -> Image(
                    painter = painterResource(row.iconRes),
                    contentDescription = row.title,
                    modifier = Modifier.size(ProfileMenuIconSize),
                    contentScale = ContentScale.Fit,
                )
                else -> Icon(
                    row.icon,
                    contentDescription = row.title,
                    modifier = Modifier.size(ProfileMenuIconSize),
                    tint = brandBlue,
                )
            }
            // The badge is aligned to the icon Box's top-end corner and nudged 2dp outward, so it
            // sits on the icon's corner.
            if (row.showBadge) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 2.dp, y = (-2).dp)
                        .size(8.dp)
                        .background(Color(0xFFFF4D4F), CircleShape),
                )
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        Text(row.title, modifier = Modifier.weight(1f), color = Color(0xFF333333), fontWeight = FontWeight.Normal, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ProfileMenuArrowColor,
        )
    }
}

@Composable
private fun RowMenuCard(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    showBadge: Boolean = false,
    titleColor: Color = inkText,
    iconTint: Color = brandBlue,
    iconUrl: String? = null,
    iconRes: Int? = null,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The click is set on the card's modifier, so the whole card, including its padding, is
        // the touch target.
        H5UserCard(
            modifier = Modifier.clickable(onClick = onClick),
            contentPadding = PaddingValues(15.dp),
            elevation = 0.dp,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when {
                    iconRes != null -> Image(
                        painter = painterResource(iconRes),
                        contentDescription = title,
                        modifier = Modifier.size(24.dp),
                        contentScale = ContentScale.Fit,
                    )
                    iconUrl != null -> AsyncImage(model = iconUrl, contentDescription = title, modifier = Modifier.size(24.dp), contentScale = ContentScale.Fit)
                    else -> Icon(icon, contentDescription = title, modifier = Modifier.size(24.dp), tint = iconTint)
                }
                Spacer(modifier = Modifier.width(10.dp))
                Text(title, modifier = Modifier.weight(1f), color = titleColor, fontWeight = FontWeight.Normal, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp))
            }
        }
        // The badge is a sibling drawn after the card in the outer Box, so it is painted on top of
        // the card and not inside its padding.
        if (showBadge) {
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp).size(8.dp).background(Color(0xFFDC2626), CircleShape))
        }
    }
}
