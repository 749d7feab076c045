/*
 * Composes the screen wall tab: a header with add, refresh and toolbar chips, and a body that
 * shows a login prompt, a first-load spinner, an empty state or a fixed-column grid of previews. A
 * bottom sheet, an add dialog and two text dialogs sit on top. All state comes from
 * ScreenWallViewModel.state, user actions are forwarded to view model methods, and navigation
 * requests arrive through viewModel.effects. Resuming and pausing previews follows both the host
 * lifecycle and isGlobalTabSelected. The view model is given a ScreenWallStore on first
 * composition. ScreenWallAddDialog and SelectRow render the group single-choice and device
 * multi-choice lists.
 */
package com.solmelia.app.ui.screenwall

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppInlineLoading
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.EmptyState
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.theme.appBackground
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

/** 快捷操作面板的条目：id 交给 onQuickAction。 */
private val ScreenWallQuickActions = listOf(
    "openUrl" to "发送网址",
    "clipboard" to "发送剪贴板文字",
    "res" to "切换分辨率",
    "cols" to "每行列数",
)

/**
 * Grid items and devices are keyed by instanceId, groups by id; keys must be unique within each
 * list, because Compose lazy lists reject duplicate keys.
 */
private val ScreenWallItemKey: (ScreenWallItem) -> Any = { it.instanceId }
/**
 * Every preview takes exactly one cell, so a row holds colsPerRow previews.
 */
private val ScreenWallItemSpan: LazyGridItemSpanScope.(ScreenWallItem) -> GridItemSpan = { GridItemSpan(1) }
private val ScreenWallGroupKey: (ScreenWallAddGroup) -> Any = { it.id }
private val ScreenWallDeviceKey: (ScreenWallAddDevice) -> Any = { it.instanceId }

/**
 * 屏幕墙 Tab。MainScreen 切走后仍保留约 1 分钟，所以只在 isGlobalTabSelected 时恢复预览，
 * 切走或退到后台时先截帧再暂停。
 */
@Composable
fun ScreenWallScreen(
    onLogin: () -> Unit,
    onNavigate: (String) -> Unit,
    isGlobalTabSelected: Boolean,
    viewModel: ScreenWallViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Only the first store is used by the view model, so this runs once per view model.
    remember(viewModel) { viewModel.attachStore(ScreenWallStore(context)) }
    // Kept as a State object and passed into each grid item, so items can read fresh state without
    // the grid lambda capturing one snapshot.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state = uiState.value
    // Login comes from the shared session, not the view model, so logging in elsewhere switches
    // this screen from the prompt.
    val sessionState by ServiceLocator.session.state.collectAsStateWithLifecycle()
    val loggedIn = sessionState.loggedIn
    // The effect below starts once per view model, and this wrapper lets it still call the newest
    // onNavigate after recompositions.
    val latestOnNavigate by rememberUpdatedState(onNavigate)

    MessageHost(viewModel)
    // Collects effects for as long as this view model stays in the composition, restarting only if
    // the view model changes.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect(NavigationEffectCollector { route -> latestOnNavigate(route) })
    }
    // Restarts when the tab is selected or left and after login; the pause half captures the
    // previews and pauses only if the wall was visible.
    LifecycleResumeEffect(isGlobalTabSelected, loggedIn) {
        // When the tab is not selected, resuming the host does not resume previews.
        if (isGlobalTabSelected) {
            viewModel.onResume()
        }
        PauseOrDisposeEffect(this, isGlobalTabSelected, viewModel)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(appBackground)
            .statusBarsPadding(),
    ) {
        // The three chip callbacks only choose which sheet opens; the sheet itself is shown
        // further down, driven by state.sheetType.
        ScreenWallHeader(
            state = state,
            onAdd = viewModel::showAddDialog,
            onRefresh = viewModel::refresh,
            onQuick = { viewModel.openSheet(ScreenWallSheetType.QUICK) },
            onCols = { viewModel.openSheet(ScreenWallSheetType.COLS) },
            onResolution = { viewModel.openSheet(ScreenWallSheetType.RESOLUTION) },
        )
        // Login is checked first, so a logged-out user sees only the prompt even if items remain
        // in state.
        when {
            !loggedIn -> ScreenWallLoginPrompt(onLogin)
            // The page spinner shows only while the first load has produced no items; later loads
            // keep the grid.
            state.initialLoading && state.items.isEmpty() -> AppPageLoading()
            // The empty state offers the same add action as the header's plus button.
            state.items.isEmpty() -> Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                EmptyState("屏幕墙还没有云电脑")
                Button(
                    onClick = viewModel::showAddDialog,
                    colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
                ) { Text("添加云电脑") }
            }
            else -> {
                // A local copy, so the count and the key, span and content-type lookups all use
                // the same list.
                val items = state.items
                // The column count follows state.colsPerRow, which the columns sheet sets to a
                // value from 1 to 4.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(state.colsPerRow),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                ) {
                    items(
                        count = items.size,
                        key = ItemKeyLookup(ScreenWallItemKey, items),
                        span = ItemSpanLookup(ScreenWallItemSpan, items),
                        contentType = ItemContentTypeLookup(NullItemContentType, items),
                    ) { index ->
                        ScreenWallGridItem(this, index, items, isGlobalTabSelected, viewModel, uiState)
                    }
                }
            }
        }
    }

    // The sheet stays open while sheetType is non-null; dismissing it calls closeSheet.
    state.sheetType?.let { sheet ->
        ScreenWallSheet(
            sheet = sheet,
            state = state,
            onDismiss = viewModel::closeSheet,
            onQuickAction = viewModel::onQuickAction,
            onPickCols = viewModel::pickCols,
            onPickResolution = viewModel::pickResolution,
        )
    }
    // Shown only while the dialog state is visible; all of its content and enabled flags come from
    // state.addDialog.
    if (state.addDialog.visible) {
        ScreenWallAddDialog(
            dialog = state.addDialog,
            onGroup = viewModel::selectAddGroup,
            onDevice = viewModel::toggleAddDevice,
            onConfirm = viewModel::confirmAdd,
            onDismiss = viewModel::closeAddDialog,
        )
    }
    // The dialog actions are remembered per view model, so recompositions reuse the same callback
    // objects.
    if (state.webpageDialogVisible) {
        val onClose = remember(viewModel) { CloseWebpageDialogAction(viewModel) }
        AppDialog(
            title = "发送网址",
            subtitle = "在选中的云电脑上打开",
            onDismiss = onClose,
            actions = {
                AppDialogActions(
                    confirmText = "发送",
                    onConfirm = remember(viewModel) { ConfirmWebpageAction(viewModel) },
                    onDismiss = onClose,
                )
            },
        ) {
            OutlinedTextField(
                value = state.webpageUrl,
                onValueChange = remember(viewModel) { UpdateWebpageUrlAction(viewModel) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsScreenWallScreenKt.webpageUrlPlaceholder,
                singleLine = true,
            )
        }
    }
    // The field shows at least three lines and is at least 96 dp tall, so multi-line clipboard
    // text stays readable.
    if (state.clipboardDialogVisible) {
        val onClose = remember(viewModel) { CloseClipboardDialogAction(viewModel) }
        AppDialog(
            title = "发送剪贴板文字",
            subtitle = "粘贴到选中的云电脑",
            onDismiss = onClose,
            actions = {
                AppDialogActions(
                    confirmText = "发送",
                    onConfirm = remember(viewModel) { ConfirmClipboardAction(viewModel) },
                    onDismiss = onClose,
                )
            },
        ) {
            OutlinedTextField(
                value = state.clipboardText,
                onValueChange = remember(viewModel) { UpdateClipboardTextAction(viewModel) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp),
                placeholder = ComposableSingletonsScreenWallScreenKt.clipboardTextPlaceholder,
                minLines = 3,
            )
        }
    }
}

/**
 * A title row with the selection count, add and refresh, then a row of chips for quick actions,
 * columns and resolution.
 */
@Composable
private fun ScreenWallHeader(
    state: ScreenWallUiState,
    onAdd: () -> Unit,
    onRefresh: () -> Unit,
    onQuick: () -> Unit,
    onCols: () -> Unit,
    onResolution: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp)
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "屏幕墙",
                color = inkText,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.weight(1f))
            // The selection count appears only when at least one preview is selected.
            if (state.selectedIds.isNotEmpty()) {
                Text(
                    text = "已选 ${state.selectedIds.size}",
                    color = brandBlue,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onAdd) {
                Icon(Icons.Filled.Add, contentDescription = "添加云电脑", tint = inkText)
            }
            // While refreshing, a 48 dp box holding a spinner takes the icon's place, so the row
            // width stays the same and refresh cannot be tapped twice.
            if (state.refreshing) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    AppLoadingIndicator()
                }
            } else {
                IconButton(onClick = onRefresh) {
                    Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = inkText)
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ToolbarChip("快捷操作", onQuick)
            ToolbarChip("${state.colsPerRow} 列", onCols)
            ToolbarChip(state.selectedResolution.label, onResolution)
        }
    }
}

/**
 * The large corner radius makes a pill; clip comes before background and clickable, so both the
 * fill and the click feedback follow the pill shape.
 */
@Composable
private fun ToolbarChip(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(brandBlueLight)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = brandBlue,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shown in place of the grid and empty states whenever the session is not logged in.
 */
@Composable
private fun ScreenWallLoginPrompt(onLogin: () -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyState("登录后即可使用屏幕墙")
        Button(
            onClick = onLogin,
            colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
        ) { Text("去登录") }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScreenWallSheet(
    sheet: ScreenWallSheetType,
    state: ScreenWallUiState,
    onDismiss: () -> Unit,
    onQuickAction: (String) -> Unit,
    onPickCols: (Int) -> Unit,
    onPickResolution: (ScreenWallResolutionPreset) -> Unit,
) {
    // One sheet serves all three types; only the title and the rows change.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        val title = when (sheet) {
            ScreenWallSheetType.QUICK -> "快捷操作"
            ScreenWallSheetType.COLS -> "每行列数"
            ScreenWallSheetType.RESOLUTION -> "预览分辨率"
        }
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = inkText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The hint appears with no selection, but the quick actions below are still listed and
        // clickable.
        if (sheet == ScreenWallSheetType.QUICK && state.selectedIds.isEmpty()) {
            Text(
                text = "先点选在线的云电脑，再执行操作",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = subText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            when (sheet) {
                // Each row passes the action id, not its label, to onQuickAction.
                ScreenWallSheetType.QUICK -> items(ScreenWallQuickActions.size) { index ->
                    val (id, label) = ScreenWallQuickActions[index]
                    SheetRow(label, selected = false) { onQuickAction(id) }
                }
                // Index 0 maps to 1 column, so the rows offer 1 to 4 columns and mark the current
                // one.
                ScreenWallSheetType.COLS -> items(4) { index ->
                    val cols = index + 1
                    SheetRow("$cols 列", selected = cols == state.colsPerRow) { onPickCols(cols) }
                }
                // Presets are compared by id, so a preset equal in id to the selected one is
                // marked even if it is a different instance.
                ScreenWallSheetType.RESOLUTION -> items(screenWallResolutions.size) { index ->
                    val preset = screenWallResolutions[index]
                    SheetRow(preset.label, selected = preset.id == state.selectedResolution.id) {
                        onPickResolution(preset)
                    }
                }
            }
        }
    }
}

/**
 * The label turns blue and a check icon appears only for the selected row.
 */
@Composable
private fun SheetRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = if (selected) brandBlue else inkText,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = brandBlue)
        }
    }
}

/**
 * While submitting, the dialog cannot be dismissed and both buttons are disabled; while loading,
 * only confirm is disabled.
 */
@Composable
private fun ScreenWallAddDialog(
    dialog: ScreenWallAddDialogState,
    onGroup: (Int) -> Unit,
    onDevice: (Int) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppDialog(
        title = "添加到屏幕墙",
        subtitle = dialog.selectedGroupLabel,
        onDismiss = onDismiss,
        dismissible = !dialog.submitting,
        actions = {
            AppDialogActions(
                confirmText = "添加",
                onConfirm = onConfirm,
                confirmEnabled = !dialog.loading && !dialog.submitting,
                onDismiss = onDismiss,
                dismissEnabled = !dialog.submitting,
            )
        },
    ) {
        // Returns from the content lambda early, so no lists are composed until loading ends.
        if (dialog.loading) {
            AppInlineLoading("加载中...", Modifier.fillMaxWidth().padding(vertical = 24.dp))
            return@AppDialog
        }
        val groups = dialog.groups
        // Keyed on the whole dialog state, so the row content is rebuilt whenever any dialog field
        // changes, including the selection.
        val groupContent = remember(groups, dialog, onGroup) { GroupItemContent(groups, dialog, onGroup) }
        // The group list is capped at 160 dp and the device list at 260 dp, so both fit in the
        // dialog and scroll internally.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 160.dp)) {
            items(
                count = groups.size,
                key = GroupItemKey(ScreenWallGroupKey, groups),
                contentType = GroupItemContentType(GroupItemNullContentType, groups),
            ) { index ->
                with(groupContent) { invoke(index) }
            }
        }
        Text(
            text = "云电脑",
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            color = subText,
            style = MaterialTheme.typography.bodySmall,
        )
        val devices = dialog.devices
        val deviceContent = remember(devices, dialog, onDevice) { DeviceItemContent(devices, dialog, onDevice) }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
            // With no devices, a single placeholder item is shown and the items call below adds
            // nothing.
            if (devices.isEmpty()) {
                item(content = ComposableSingletonsScreenWallScreenKt.noAddableDevicesItem)
            }
            items(
                count = devices.size,
                key = DeviceItemKey(ScreenWallDeviceKey, devices),
                contentType = DeviceItemContentType(DeviceItemNullContentType, devices),
            ) { index ->
                with(deviceContent) { invoke(index) }
            }
        }
    }
}

/**
 * 添加对话框里的一行：单选（分组）或多选（云电脑）；不可用时变淡且不响应点击。
 */
@Composable
internal fun SelectRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean,
    enabled: Boolean = true,
    singleChoice: Boolean = false,
    onClick: () -> Unit,
) {
    // A disabled row is drawn at half opacity and ignores clicks. The radio button and checkbox
    // get null handlers, so the whole row handles the click.
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (singleChoice) {
            RadioButton(selected = selected, onClick = null, enabled = enabled)
        } else {
            Checkbox(checked = selected, onCheckedChange = null, enabled = enabled)
        }
        Column(
            Modifier
                .weight(1f)
                .padding(start = 8.dp),
        ) {
            Text(text = title, color = inkText, style = MaterialTheme.typography.bodyMedium)
            if (!subtitle.isNullOrBlank()) {
                Text(text = subtitle, color = subText, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
