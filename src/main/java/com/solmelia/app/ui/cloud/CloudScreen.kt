/*
 * Cloud computer tab, driven by CloudViewModel state plus the global session. The session's
 * loggedIn flag decides between full-page loading, the empty state and the device list. The list
 * is a LazyColumn of device cards with an optional pagination footer as its last item. A
 * snapshotFlow watches whether that footer is on screen and pins a copy under the list while it is
 * not. Group auto-refresh starts on resume and stops on pause or dispose. One-shot effects from
 * the view model become navigation to the remote desktop. CloudDialogs shows whichever dialog
 * state is set, and each button calls back into the view model.
 */
package com.solmelia.app.ui.cloud

import android.app.Activity
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.solmelia.app.R
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppDialogButton
import com.solmelia.app.ui.components.AppDialogInfoLine
import com.solmelia.app.ui.components.AppInlineLoading
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.AppLoadingSize
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.AppPullRefreshIndicator
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.EmptyState
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.PaymentMethodCard
import com.solmelia.app.ui.components.copyToClipboard
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.navigation.Routes
import com.solmelia.app.ui.remote.RemoteSessionCoordinator
import com.solmelia.app.ui.theme.appPageGradient
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.dangerRed
import com.solmelia.app.ui.theme.dividerGray
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.util.findActivity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 云电脑 Tab：按分组列出我的云电脑，分页、下拉刷新，以及卡片上的各项操作（进入、续费、加盘、改名、
 * 分配、自助重启/重置、退订）与它们的弹框。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudScreen(
    onLogin: () -> Unit,
    onNavigateToMallGroup: (Int) -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: CloudViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The session comes from ServiceLocator, not the view model. Its loggedIn flag gates the
    // loading view and picks the empty-state text and button.
    val session by ServiceLocator.session.state.collectAsStateWithLifecycle()
    // The effect collector below is keyed only on viewModel. rememberUpdatedState makes it call
    // the newest onNavigate lambda without restarting the collection.
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val listState = rememberLazyListState()
    val pullState = rememberPullToRefreshState()
    // PinPaginationCollector writes this flag, and the pinned footer under the list reads it.
    val pinPagination = remember { mutableStateOf(false) }
    // Remembered per viewModel, so the same callback objects are passed on every recomposition.
    // New ones are made only when the view model changes.
    val onSelectGroup = remember(viewModel) { SelectGroup(viewModel) }
    val onPrevPage = remember(viewModel) { GoPrevPage(viewModel) }
    val onNextPage = remember(viewModel) { GoNextPage(viewModel) }

    MessageHost(viewModel)
    // The block runs on each ON_RESUME and must return a pause-or-dispose result.
    // PauseOrDisposeEffect stops the refresh that this call starts.
    LifecycleResumeEffect(viewModel) {
        viewModel.startGroupAutoRefresh()
        PauseOrDisposeEffect(this, viewModel)
    }
    LaunchedEffect(viewModel) {
        // The collection runs as long as this composition keeps the same viewModel key.
        viewModel.effects.collect(CloudEffectCollector { route -> latestOnNavigate(route) })
    }
    // While the footer at the end of the list is scrolled out of view, a copy is pinned under the
    // list so paging stays reachable.
    LaunchedEffect(listState) {
        // This emits true only when some items are visible and the footer key is not among them.
        // For example, with 20 cards and cards 1 to 5 on screen it emits true, and once the footer
        // scrolls in it emits false. An empty visible list gives false. distinctUntilChanged
        // passes on only real flips.
        snapshotFlow {
            val visible = listState.layoutInfo.visibleItemsInfo
            visible.isNotEmpty() && visible.none { it.key == PaginationFooterKey }
        }
            .distinctUntilChanged()
            .collect(PinPaginationCollector(pinPagination))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appPageGradient())
            .statusBarsPadding(),
    ) {
        CloudTopBar(
            state = state,
            onToggleGroups = viewModel::toggleGroupDropdown,
            onCloseGroups = viewModel::closeGroupDropdown,
            onSelectGroup = onSelectGroup,
            onToggleNav = viewModel::toggleNavMenu,
            onCloseNav = viewModel::closeNavMenu,
            onNavigate = { route ->
                viewModel.closeNavMenu()
                onNavigate(route)
            },
        )
        // Full-page loading shows only for a logged-in user with no products while the first load
        // or a product wait is running. A logged-out user with an empty list gets the empty state
        // instead.
        val showLoading = session.loggedIn && state.products.isEmpty() &&
            (state.initialLoading || state.waitingForProducts)
        // The custom indicator is drawn only while refreshing and when the full-page loader is not
        // shown, so the two spinners never appear together.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = pullState,
            indicator = {
                if (state.refreshing && !showLoading) {
                    AppPullRefreshIndicator(
                        isRefreshing = state.refreshing,
                        pullFraction = pullState.distanceFraction,
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                }
            },
        ) {
            when {
                showLoading -> AppPageLoading()
                // The empty state sits in its own LazyColumn so the content scrolls and the pull
                // gesture still reaches PullToRefreshBox. This list does not use listState.
                state.products.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        CloudEmptyState(
                            loggedIn = session.loggedIn,
                            onLogin = onLogin,
                            onBuy = { onNavigateToMallGroup(state.activeGroupId ?: 0) },
                        )
                    }
                }
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The key is the product id, or the item's hashCode when the id is null.
                    // Labels are looked up by resolvedProductId and may be null.
                    items(state.products, key = { it.id ?: it.hashCode() }) { item ->
                        CloudDeviceCard(
                            item = item,
                            labels = state.ydLabelMaps[item.resolvedProductId],
                            renewEnabled = state.renewEnabled,
                            addDiskEnabled = state.addDiskEnabled,
                            selfOpSubmittingId = state.selfOpSubmittingId,
                            remoteOpeningId = state.remoteOpeningId,
                            remoteEnabled = state.isRemoteEntryEnabled(item),
                            onAllocate = { viewModel.openAllocate(item) },
                            onRemote = { viewModel.openRemote(item) },
                            onRenew = { viewModel.openRenew(item) },
                            onRename = { viewModel.openRename(item) },
                            onDisk = { viewModel.openDisk(item) },
                            onSelfRebuild = { viewModel.openSelfRebuild(item) },
                            onMore = { viewModel.openMoreInfo(item) },
                        )
                    }
                    // The footer goes last under the fixed key that the snapshotFlow looks for, so
                    // its visibility decides whether the pinned copy shows.
                    if (state.showPaginationFooter) {
                        item(key = PaginationFooterKey) { PaginationFooter(state, onPrevPage, onNextPage) }
                    }
                }
            }
        }
        // The pinned copy sits below the PullToRefreshBox, outside the list. It shows only while
        // the footer is enabled and the in-list footer is off screen.
        if (state.showPaginationFooter && pinPagination.value) {
            PaginationFooter(state, onPrevPage, onNextPage, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        }
    }

    // The dialogs are composed after the Column and use the raw onNavigate, so navigating from a
    // dialog does not close the nav menu.
    CloudDialogs(state = state, viewModel = viewModel, onNavigate = onNavigate)
}

/**
 * The title row opens the group dropdown, and the round button opens the navigation menu. Each
 * DropdownMenu shares a Box with its anchor, so it opens under that anchor. Open and closed state
 * lives in CloudUiState, and every toggle goes through the callbacks.
 */
@Composable
private fun CloudTopBar(
    state: CloudUiState,
    onToggleGroups: () -> Unit,
    onCloseGroups: () -> Unit,
    onSelectGroup: (Int?) -> Unit,
    onToggleNav: () -> Unit,
    onCloseNav: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title area all the width left beside the menu button.
        Box(Modifier.weight(1f)) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .clickable(onClick = onToggleGroups)
                    .padding(vertical = 6.dp, horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank group label falls back to the default "my cloud computers" title.
                Text(
                    text = state.currentGroupLabel.ifBlank { "我的云电脑" },
                    color = inkText,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = "切换分组",
                    tint = inkText,
                )
                // A small spinner appears next to the arrow while groups are loading.
                if (state.groupsLoading) {
                    AppLoadingIndicator(size = AppLoadingSize.Inline, color = brandBlue)
                }
            }
            DropdownMenu(
                expanded = state.showGroupDropdown,
                onDismissRequest = onCloseGroups,
                containerColor = Color.White,
            ) {
                // With no groups, a single "no groups" item shows, and tapping it just closes the
                // menu.
                if (state.groups.isEmpty()) {
                    DropdownMenuItem(text = { Text("暂无分组", color = subText) }, onClick = onCloseGroups)
                }
                // Each label is the name plus an optional count. For example, displayName "A" with
                // instanceCount 3 gives "A (3)", and a null count gives just "A". The item whose
                // id equals activeGroupId is drawn in bold blue.
                state.groups.forEach { group ->
                    val selected = group.id == state.activeGroupId
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = group.displayName + (group.instanceCount?.let { " ($it)" } ?: ""),
                                color = if (selected) brandBlue else inkText,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                        onClick = { onSelectGroup(group.id) },
                    )
                }
            }
        }
        Box {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable(onClick = onToggleNav),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Menu, contentDescription = "菜单", tint = inkText, modifier = Modifier.size(20.dp))
            }
            DropdownMenu(
                expanded = state.showNavMenu,
                onDismissRequest = onCloseNav,
                containerColor = Color.White,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null or blank avatar URL falls back to the bundled default avatar
                    // drawable.
                    AsyncImage(
                        model = state.userAvatar?.takeIf { it.isNotBlank() } ?: R.drawable.ic_profile_avatar_default,
                        contentDescription = null,
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    // A null or blank mobile number shows the generic "logged in" text.
                    Text(
                        text = state.userMobile?.takeIf { it.isNotBlank() } ?: "已登录",
                        modifier = Modifier.padding(start = 10.dp),
                        color = inkText,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                HorizontalDivider(color = dividerGray)
                // Both menu entries go through the onNavigate passed in by CloudScreen, which
                // closes the nav menu before navigating.
                DropdownMenuItem(text = { Text("云账号管理") }, onClick = { onNavigate(Routes.cloudAccountManage()) })
                DropdownMenuItem(text = { Text("我的订单") }, onClick = { onNavigate(Routes.MY_ORDERS) })
            }
        }
    }
}

/**
 * The text and the button action both depend on loggedIn. Logged-in users are sent to buy, and
 * everyone else is sent to log in.
 */
@Composable
private fun CloudEmptyState(loggedIn: Boolean, onLogin: () -> Unit, onBuy: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyState(if (loggedIn) "暂无云电脑" else "登录后查看我的云电脑")
        Button(
            onClick = if (loggedIn) onBuy else onLogin,
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
        ) {
            Text(if (loggedIn) "去购买" else "去登录")
        }
    }
}

/**
 * Used both as the last list item and as the pinned copy. The modifier parameter lets the pinned
 * copy add its own padding. The page texts and enabled flags come from CloudUiState.
 */
@Composable
private fun PaginationFooter(
    state: CloudUiState,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onPrev, enabled = state.canGoPrevPage) { Text("上一页") }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(state.paginationPageText, color = inkText, style = MaterialTheme.typography.bodyMedium)
            Text(state.paginationCountText, color = subText, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onNext, enabled = state.canGoNextPage) { Text("下一页") }
    }
}

/**
 * Each dialog renders whenever its state field is non-null. The blocks do not exclude each other,
 * so any that are set at the same time all show. While a request is submitting, most dialogs turn
 * off dismissal and both buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CloudDialogs(state: CloudUiState, viewModel: CloudViewModel, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    // The pay manager is handed to the pay lambdas below, which run inside the view model's submit
    // flow.
    val payManager = ServiceLocator.appPayManager

    state.moreInfoDevice?.let { device ->
        MoreInfoSheet(device = device, state = state, viewModel = viewModel)
    }

    // Copy puts the full dialog value on the clipboard without closing the dialog.
    // SelectionContainer also lets the user select the text by hand.
    state.idDialog?.let { dialog ->
        AppDialog(
            title = dialog.title,
            onDismiss = viewModel::closeIdDialog,
            actions = {
                AppDialogActions(
                    confirmText = "复制",
                    onConfirm = { context.copyToClipboard(dialog.value) },
                    dismissText = "关闭",
                    onDismiss = viewModel::closeIdDialog,
                )
            },
        ) {
            SelectionContainer {
                Text(dialog.value, color = inkText, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // For the TyCloud family the dialog edits an alias. Title, placeholder and hint all change,
    // but the same rename methods run.
    state.renameDialog?.let { dialog ->
        val isAlias = dialog.device.isTyCloudFamily
        AppDialog(
            title = if (isAlias) "修改别名" else "修改云电脑名称",
            onDismiss = viewModel::closeRename,
            dismissible = !dialog.submitting,
            actions = {
                AppDialogActions(
                    confirmText = if (dialog.submitting) "保存中..." else "保存",
                    onConfirm = viewModel::confirmRename,
                    confirmEnabled = !dialog.submitting,
                    onDismiss = viewModel::closeRename,
                    dismissEnabled = !dialog.submitting,
                )
            },
        ) {
            AppTextField(
                value = dialog.machineName,
                onValueChange = viewModel::updateRenameName,
                placeholder = if (isAlias) "请输入别名" else "请输入云电脑名称",
            )
            Text(
                text = if (isAlias) "最多20个字符，仅支持数字、字母、汉字" else "最多30个字符",
                modifier = Modifier.padding(top = 6.dp),
                color = subText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Confirm needs packages and a price preview that are loaded and present, and no submission
    // running. The activity is looked up at click time, and without one a toast shows and nothing
    // is submitted.
    state.renewDialog?.let { dialog ->
        AppDialog(
            title = "续费",
            subtitle = cloudCardTitle(dialog.device),
            onDismiss = viewModel::closeRenew,
            dismissible = !dialog.submitting,
            actions = {
                AppDialogActions(
                    confirmText = if (dialog.submitting) "支付中..." else "立即支付",
                    onConfirm = {
                        val activity = context.findActivity()
                        if (activity == null) {
                            context.toast("无法获取支付环境")
                        } else {
                            // Both pay lambdas go to submitRenew. The view model decides which one
                            // runs based on the selected pay method.
                            viewModel.submitRenew(
                                payAlipay = { payWithAlipay(payManager, activity, it) },
                                payWechat = { payWithWechat(payManager, it) },
                            )
                        }
                    },
                    confirmEnabled = !dialog.submitting && !dialog.packagesLoading && !dialog.previewLoading &&
                        dialog.preview != null,
                    onDismiss = viewModel::closeRenew,
                    dismissEnabled = !dialog.submitting,
                )
            },
        ) {
            if (dialog.packagesLoading) {
                AppInlineLoading("正在获取续费套餐...", Modifier.fillMaxWidth())
            } else {
                Text("续费套餐", color = subText, style = MaterialTheme.typography.bodySmall)
                Column(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .heightIn(max = 180.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A package with a null id shows but cannot be selected, because the click
                    // does nothing when id is null.
                    dialog.packages.forEach { pkg ->
                        ChoiceRow(
                            text = CloudViewModel.packageLabel(pkg),
                            selected = pkg.id == dialog.selectedPackageId,
                            enabled = !dialog.submitting,
                            onClick = { pkg.id?.let(viewModel::selectRenewPackage) },
                        )
                    }
                }
                // The end time prefers the server's text and otherwise formats newEndTime. With no
                // preview, both amount and end time are null.
                PricePreview(
                    loading = dialog.previewLoading,
                    amount = dialog.preview?.payableAmount,
                    endTime = dialog.preview?.let { it.newEndTimeText ?: it.newEndTime?.let(::formatCloudDateTimeFull) },
                )
                PayMethodList(
                    methods = dialog.payMethods,
                    selected = dialog.payMethod,
                    onSelect = viewModel::selectRenewPayMethod,
                )
            }
        }
    }

    // The disk dialog uses the same pay flow as renew but with the Alt helpers. Its confirm button
    // waits only for the preview, because there is no package list.
    state.diskDialog?.let { dialog ->
        AppDialog(
            title = "扩容数据盘",
            subtitle = cloudCardTitle(dialog.device),
            onDismiss = viewModel::closeDisk,
            dismissible = !dialog.submitting,
            actions = {
                AppDialogActions(
                    confirmText = if (dialog.submitting) "支付中..." else "立即支付",
                    onConfirm = {
                        val activity = context.findActivity()
                        if (activity == null) {
                            context.toast("无法获取支付环境")
                        } else {
                            viewModel.submitDisk(
                                payAlipay = { payWithAlipayAlt(payManager, activity, it) },
                                payWechat = { payWithWechatAlt(payManager, it) },
                            )
                        }
                    },
                    confirmEnabled = !dialog.submitting && !dialog.previewLoading && dialog.preview != null,
                    onDismiss = viewModel::closeDisk,
                    dismissEnabled = !dialog.submitting,
                )
            },
        ) {
            Text("扩容容量", color = subText, style = MaterialTheme.typography.bodySmall)
            Row(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Sizes come from DiskSizeOptions in a horizontally scrolling row. Picking one
                // calls selectDiskSize.
                DiskSizeOptions.forEach { size ->
                    ChoiceRow(
                        text = "${size}G",
                        selected = size == dialog.addSize,
                        enabled = !dialog.submitting,
                        onClick = { viewModel.selectDiskSize(size) },
                    )
                }
            }
            // endTime is null here, so only the payable amount row shows.
            PricePreview(loading = dialog.previewLoading, amount = dialog.preview?.payableAmount, endTime = null)
            PayMethodList(
                methods = dialog.payMethods,
                selected = dialog.payMethod,
                onSelect = viewModel::selectDiskPayMethod,
            )
        }
    }

    // listOfNotNull drops each summary field the preview lacks. The refund estimate is always last
    // and highlighted, and a missing amount shows as "¥0.00". For example, orderAmount "99.00"
    // becomes "¥99.00".
    state.refundDialog?.let { dialog ->
        val preview = dialog.preview
        val rows = listOfNotNull(
            preview.productName?.let { RefundSummaryRow("产品", it) },
            preview.packageName?.let { RefundSummaryRow("套餐", it) },
            preview.orderNo?.let { RefundSummaryRow("订单号", it) },
            preview.orderAmount?.let { RefundSummaryRow("订单金额", "¥$it") },
            preview.payMethod?.let { RefundSummaryRow("支付方式", CloudViewModel.payMethodLabel(it)) },
            preview.cycleDays?.let { RefundSummaryRow("周期天数", "${it}天") },
            preview.usedDays?.let { RefundSummaryRow("已使用天数", "${it}天") },
            preview.firstDayFee?.let { RefundSummaryRow("首日费用", "¥$it") },
            preview.dailyAmount?.let { RefundSummaryRow("日均费用", "¥$it") },
            RefundSummaryRow("预计退款", "¥${preview.refundAmount ?: "0.00"}", highlight = true),
        )
        AppDialog(
            title = "申请退订",
            subtitle = cloudCardTitle(dialog.device),
            onDismiss = viewModel::closeRefund,
            dismissible = !dialog.submitting,
            actions = {
                AppDialogActions(
                    confirmText = if (dialog.submitting) "提交中..." else "确认退订",
                    onConfirm = viewModel::submitRefund,
                    confirmEnabled = !dialog.submitting,
                    confirmColor = dangerRed,
                    onDismiss = viewModel::closeRefund,
                    dismissEnabled = !dialog.submitting,
                )
            },
        ) {
            rows.forEach { row ->
                AppDialogInfoLine(
                    rowLabel = row.label,
                    rowValue = row.value,
                    valueColor = if (row.highlight) dangerRed else inkText,
                    valueFontWeight = if (row.highlight) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            // The formula line appears only when the preview has non-blank formula text.
            preview.formula?.takeIf { it.isNotBlank() }?.let {
                Text(it, modifier = Modifier.padding(top = 6.dp), color = subText, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The options are (id, label) pairs. Phone mode uses phoneAccounts and the other mode uses
    // accounts, and entries without an allocateId are dropped. A sub label is added in full-width
    // parentheses, so "A" with sub "B" becomes "A（B）".
    state.allocateDialog?.let { dialog ->
        val isPhone = dialog.mode == CloudAllocateMode.PHONE
        val options: List<Pair<String, String>> = if (isPhone) {
            dialog.phoneAccounts.mapNotNull { a -> a.allocateId?.let { it to a.displayName } }
        } else {
            dialog.accounts.mapNotNull { a -> a.allocateId?.let { it to (a.displayName + (a.displaySub?.let { s -> "（$s）" } ?: "")) } }
        }
        AppDialog(
            title = if (isPhone) "分配移动云手机账号" else "分配移动云账号",
            subtitle = cloudCardTitle(dialog.device),
            onDismiss = viewModel::closeAllocate,
            dismissible = !dialog.submitting,
            actions = {
                AppDialogActions(
                    confirmText = if (dialog.submitting) "分配中..." else "确认分配",
                    onConfirm = viewModel::confirmAllocate,
                    confirmEnabled = !dialog.submitting && !dialog.loading && dialog.selectedId.isNotBlank(),
                    onDismiss = viewModel::closeAllocate,
                    dismissEnabled = !dialog.submitting,
                )
            },
        ) {
            // Loading is checked first. With no options, a link closes the dialog and then opens
            // the matching account page for the mode.
            when {
                dialog.loading -> AppInlineLoading("正在获取账号...", Modifier.fillMaxWidth())
                options.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Text("暂无可分配的账号", color = subText, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = {
                        viewModel.closeAllocate()
                        onNavigate(if (isPhone) Routes.YD_PHONE_ACCOUNTS else Routes.YD_ACCOUNTS)
                    }) { Text("去添加账号", color = brandBlue) }
                }
                else -> Column(
                    modifier = Modifier
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    options.forEach { (id, label) ->
                        ChoiceRow(
                            text = label,
                            selected = id == dialog.selectedId,
                            enabled = !dialog.submitting,
                            onClick = { viewModel.selectAllocateAccount(id) },
                        )
                    }
                }
            }
        }
    }

    // Only a rebuild waits. waiting is true while countdown is above 0, and it keeps confirm
    // disabled. A reboot can be confirmed at once.
    state.selfOpDialog?.let { dialog ->
        val waiting = dialog.isRebuild && dialog.countdown > 0
        AppDialog(
            title = if (dialog.isRebuild) "重置系统" else "重启云电脑",
            subtitle = cloudCardTitle(dialog.device),
            onDismiss = viewModel::closeSelfOp,
            dismissible = !dialog.submitting,
            actions = {
                AppDialogActions(
                    confirmText = when {
                        dialog.submitting -> "提交中..."
                        waiting -> "确认重置（${dialog.countdown}s）"
                        dialog.isRebuild -> "确认重置"
                        else -> "确认重启"
                    },
                    onConfirm = viewModel::confirmSelfOp,
                    confirmEnabled = !dialog.submitting && !waiting,
                    confirmColor = if (dialog.isRebuild) dangerRed else brandBlue,
                    onDismiss = viewModel::closeSelfOp,
                    dismissEnabled = !dialog.submitting,
                )
            },
        ) {
            Text(
                text = if (dialog.isRebuild) {
                    "重置会将系统恢复到初始状态，系统盘中的数据将被清空且无法恢复。重置期间约 4 分钟内无法进入。"
                } else {
                    "重启期间连接会中断，约 3 分钟内无法进入。"
                },
                color = inkText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Bottom sheet for one device. It shows the rows from cloudMoreInfoRows, each with optional view
 * and copy links, plus action buttons filtered by device predicates.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MoreInfoSheet(device: CloudMemberProduct, state: CloudUiState, viewModel: CloudViewModel) {
    val context = LocalContext.current
    val labels = state.ydLabelMaps[device.resolvedProductId]
    val rows = cloudMoreInfoRows(device, labels)
    // True while this device's refund preview is being fetched, and it drives the refund button
    // label and enabled state.
    val refundLoading = device.id in state.refundPreviewLoadingIds
    // Actions are added in a fixed order: reboot, renew, disk, refund. The first three close the
    // sheet before opening their dialog. Refund leaves the sheet open and calls openRefund
    // directly.
    val actions = buildList {
        if (showSelfRebootButton(device)) {
            add(MoreInfoAction("重启", enabled = !isSelfOpBusy(device, state.selfOpSubmittingId)) {
                viewModel.closeMoreInfo()
                viewModel.openSelfReboot(device)
            })
        }
        if (supportsSelfActions(device) && showRenewButton(device, state.renewEnabled)) {
            add(MoreInfoAction("续费", primary = true) {
                viewModel.closeMoreInfo()
                viewModel.openRenew(device)
            })
        }
        if (supportsSelfActions(device) && showDataDiskButton(device, state.addDiskEnabled)) {
            add(MoreInfoAction("加盘") {
                viewModel.closeMoreInfo()
                viewModel.openDisk(device)
            })
        }
        // Refund stays disabled while its preview loads and while a refund for this device is
        // being applied.
        if (canPreviewRefund(device)) {
            add(MoreInfoAction(
                label = if (refundLoading) "查询中..." else "申请退订",
                danger = true,
                enabled = !refundLoading && state.refundApplyingId != device.id,
            ) { viewModel.openRefund(device) })
        }
    }
    // skipPartiallyExpanded makes the sheet open straight to full height.
    ModalBottomSheet(
        onDismissRequest = viewModel::closeMoreInfo,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
        ) {
            Text(
                text = cloudCardTitle(device).orEmpty(),
                color = inkText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                if (rows.isEmpty()) {
                    Text("暂无更多信息", color = subText, style = MaterialTheme.typography.bodyMedium)
                }
                rows.forEach { row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(row.label, color = subText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(96.dp))
                        Text(row.value, color = inkText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                        // "View" appears only when a full value exists and differs from the shown
                        // value. It opens the id dialog with the row label as title.
                        val full = row.fullValue
                        if (full != null && full != row.value) {
                            Text(
                                text = "查看",
                                color = brandBlue,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier
                                    .clickable { viewModel.showFullId(row.label, full) }
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                        }
                        // Copy takes the full value when there is one, otherwise the shown value.
                        if (row.copyable) {
                            Text(
                                text = "复制",
                                color = brandBlue,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier
                                    .clickable { context.copyToClipboard(full ?: row.value) }
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                        }
                    }
                }
            }
            if (actions.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each button gets weight(1f), so the buttons share the row equally. Danger
                    // colour wins over primary when both are set.
                    actions.forEach { action ->
                        AppDialogButton(
                            text = action.label,
                            emphasized = action.primary || action.danger,
                            containerColor = when {
                                action.danger -> dangerRed
                                action.primary -> brandBlue
                                else -> brandBlueLight
                            },
                            contentColor = if (action.primary || action.danger) Color.White else brandBlue,
                            onClick = action.onClick,
                            modifier = Modifier.weight(1f),
                            enabled = action.enabled,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A selectable chip. clip and border use the same shape, and clickable comes after both, so the
 * ripple stays inside the rounded outline. When enabled is false it cannot be tapped but still
 * shows its selected look.
 */
@Composable
private fun ChoiceRow(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Text(
        text = text,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) brandBlueLight else Color.White)
            .border(1.dp, if (selected) brandBlue else dividerGray, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        color = if (selected) brandBlue else inkText,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The spacer always comes first. While loading, only the loading line shows and the function
 * returns early. A null amount shows "-", and a null endTime hides its row.
 */
@Composable
private fun PricePreview(loading: Boolean, amount: String?, endTime: String?) {
    Spacer(Modifier.height(10.dp))
    if (loading) {
        AppInlineLoading("价格计算中...", Modifier.fillMaxWidth())
        return
    }
    AppDialogInfoLine("应付金额", amount?.let { "¥$it" } ?: "-", valueColor = dangerRed, valueFontWeight = FontWeight.SemiBold)
    endTime?.let { AppDialogInfoLine("续费后到期", it) }
}

/**
 * A method is selected when its string equals selected. The method string is what onSelect passes
 * back.
 */
@Composable
private fun PayMethodList(methods: List<String>, selected: String, onSelect: (String) -> Unit) {
    Spacer(Modifier.height(10.dp))
    Text("支付方式", color = subText, style = MaterialTheme.typography.bodySmall)
    Column(
        modifier = Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        methods.forEach { method ->
            val ui = payMethodUi(method)
            PaymentMethodCard(
                title = ui.title,
                subtitle = ui.subtitle,
                iconRes = ui.iconRes,
                selected = method == selected,
                onClick = { onSelect(method) },
            )
        }
    }
}

/**
 * Alipay and yundou get their own icons. Any other string, including unknown ones, gets the WeChat
 * icon. Every title comes from CloudViewModel.payMethodLabel.
 */
private fun payMethodUi(method: String): PayMethodUi = when (method) {
    "alipay" -> PayMethodUi(CloudViewModel.payMethodLabel(method), "", R.drawable.ic_pay_alipay)
    "yundou" -> PayMethodUi(CloudViewModel.payMethodLabel(method), "使用账户云豆余额支付", R.drawable.ic_pay_yundou)
    else -> PayMethodUi(CloudViewModel.payMethodLabel(method), "", R.drawable.ic_pay_wechat)
}

/**
 * The in-list footer item uses this key, and the snapshotFlow checks for it to decide whether to
 * pin the footer.
 */
private const val PaginationFooterKey = "pagination_footer"

/** 加购数据盘可选容量（GB），与 selectDiskSize 的 100–2000 范围一致。 */
private val DiskSizeOptions = listOf(100, 200, 500, 1000, 2000)

/**
 * Turns the view model's one-shot effects into navigation through the latest onNavigate passed
 * from CloudScreen.
 */
private class CloudEffectCollector(
    private val onNavigate: (String) -> Unit
) : FlowCollector<CloudEffect> {
    override suspend fun emit(effect: CloudEffect) {
        when (effect) {
            is CloudEffect.OpenRemote -> {
                // The launch is offered first because the route is built from the session id that
                // offer returns.
                val sessionId = RemoteSessionCoordinator.offer(effect.launch)
                onNavigate(Routes.remoteDesktop(sessionId))
            }
        }
    }
}

/**
 * Callback that forwards to the view model and keeps no paging state of its own.
 */
private class GoNextPage(private val viewModel: CloudViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goNextPage()
    }
}

/**
 * Callback that forwards to the view model and keeps no paging state of its own.
 */
private class GoPrevPage(private val viewModel: CloudViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goPrevPage()
    }
}

/**
 * Remembered per viewModel in CloudScreen, so the group dropdown gets the same callback instance
 * on each recomposition.
 */
private class SelectGroup(private val viewModel: CloudViewModel) : (Int?) -> Unit {
    /**
     * A null groupId is passed through to selectGroup unchanged.
     */
    override fun invoke(groupId: Int?) {
        viewModel.selectGroup(groupId)
    }
}

/**
 * Copies each emitted flag into Compose state, and each emission replaces the previous one.
 */
private class PinPaginationCollector(private val state: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        state.value = value
    }
}

/**
 * Returned from the LifecycleResumeEffect block. Each resume that starts group auto-refresh is
 * matched by exactly one stop call here.
 */
private class PauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val viewModel: CloudViewModel
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause and on dispose alike, so auto refresh stops in both cases.
     */
    override fun runPauseOrOnDisposeEffect() {
        viewModel.stopGroupAutoRefresh()
    }
}

/**
 * The defaults describe an enabled action that is neither primary nor danger.
 */
private data class MoreInfoAction(
    val label: String,
    val primary: Boolean = false,
    val danger: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)

/** 退款页摘要行。 */
private data class RefundSummaryRow(
    val label: String,
    val value: String,
    val highlight: Boolean = false,
)

/** 支付方式的 UI 描述 */
private data class PayMethodUi(
    val title: String,
    val subtitle: String,
    @DrawableRes val iconRes: Int,
)

/**
 * Hands the activity and payUrl straight to payByAlipay and returns its result.
 */
private suspend fun payWithAlipay(
    payManager: AppPayManager,
    activity: Activity,
    payUrl: String
): AppPayResult = payManager.payByAlipay(activity, payUrl)

/**
 * Same call as payWithAlipay: payByAlipay with the same arguments.
 */
private suspend fun payWithAlipayAlt(
    payManager: AppPayManager,
    activity: Activity,
    payUrl: String
): AppPayResult = payManager.payByAlipay(activity, payUrl)

/**
 * Hands params straight to payByWechat; unlike Alipay, no activity is needed.
 */
private suspend fun payWithWechat(
    payManager: AppPayManager,
    params: WechatPayParams
): AppPayResult = payManager.payByWechat(params)

/**
 * Same call as payWithWechat: payByWechat with the same params.
 */
private suspend fun payWithWechatAlt(
    payManager: AppPayManager,
    params: WechatPayParams
): AppPayResult = payManager.payByWechat(params)
