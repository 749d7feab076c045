package com.solmelia.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solmelia.app.data.remote.dto.PromoItem
import com.solmelia.app.data.remote.dto.RechargeTier
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.EmptyState
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.navigation.Routes

import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun PromoActivityScreen(
    onBack: () -> Unit,
    onLoginRequired: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: PromoActivityViewModel = viewModel(),
) {
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsState()
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // Scroll target for onScrollAndReset, in pixels. 1400 is used until the recharge section
    // reports its position, and the last reported value stays if that section later leaves the
    // layout.
    val headerOffset = remember { mutableStateOf(1400) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PromoBanner(
            state = currentUiState(uiState),
            onBannerClick = onBack,
            onScrollTop = {
                coroutineScope.launch {
                    scrollState.animateScrollTo(0)
                }
            },
            onScrollAndReset = {
                coroutineScope.launch {
                    scrollState.animateScrollTo(headerOffset.value)
                }
            },
        )

        Column(
            modifier = Modifier.padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // While loading, the placeholder replaces both the promo content and the empty state.
            if (currentUiState(uiState).loading) {
                AppPageLoading(modifier = Modifier.fillMaxWidth().height(260.dp))
            } else if (currentUiState(uiState).promo != null) {
                ProductSection(
                    state = currentUiState(uiState),
                    onTabSelected = remember(viewModel) { viewModel::selectProductTab },
                    onProductClick = remember(context, viewModel, onLoginRequired, onNavigate) {
                        { item: PromoItem ->
                            val product = item.product
                            // A missing product or id is reported before the login check, so an
                            // item that cannot be ordered never sends the user to login.
                            when {
                                product?.id == null -> {
                                    toast(context, "商品信息异常")
                                }

                                !viewModel.isLoggedIn() -> {
                                    toast(context, "请先登录")
                                    onLoginRequired()
                                }

                                else -> {
                                    // Reached only when the product and its id are present. The
                                    // package and group ids passed on may be null.
                                    onNavigate(
                                        Routes.mallOrder(
                                            productId = product.id,
                                            productName = product.name,
                                            productIntro = product.intro,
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
                EmptyState(message = "暂无进行中的活动")
            }

            // This does not depend on promo or loading, so the tiers can appear under the empty
            // state or the loading placeholder.
            if (currentUiState(uiState).rechargeEnabled && currentUiState(uiState).giftTiers.isNotEmpty()) {
                RechargeBenefitSection(
                    tiers = currentUiState(uiState).giftTiers,
                    modifier = Modifier.onGloballyPositioned { coordinates ->
                        val top = scrollState.value + coordinates.positionInRoot().y
                        // Adding the current scroll value turns the on-screen top into an offset
                        // that does not depend on how far the page is scrolled. For example,
                        // scrolled 300 with the section top at 500 in root gives 800.
                        setHeaderOffset(headerOffset, top.roundToInt())
                    },
                    onTierClick = remember(viewModel, context, onLoginRequired, onNavigate) {
                        { tier: RechargeTier ->
                            if (!viewModel.isLoggedIn()) {
                                toast(context, "请先登录")
                                onLoginRequired()
                            } else {
                                onNavigate(Routes.recharge(predefinedAmount = tier?.rechargeAmount))
                            }
                        }
                    },
                )
            }

            // Shown whenever a promo is present, with inviteInfo passed as it stands.
            if (currentUiState(uiState).promo != null) {
                AmbassadorSection(
                    data = currentUiState(uiState).inviteInfo,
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
