/*
 * Renders one cloud member product as a card, with a gradient logo column and optional status pill
 * on the left, and title, spec chips, region and expiry lines, a sync tip and an action row on the
 * right. cloudPrimaryActionKeys picks an ordered list of action keys from the product's
 * capabilities. buildCloudCardActions turns each key into a label, icon, enabled flag and caller
 * callback, and the card draws the divider and action row only when that list is non-empty. The
 * card holds no state: the in-flight ids selfOpSubmittingId and remoteOpeningId come from the
 * caller and switch the matching buttons to busy labels or disabled.
 */
package com.solmelia.app.ui.cloud

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solmelia.app.R
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudYdLabels
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

/**
 * Stateless card for a single product; every click goes to the caller's lambdas, and busy or
 * enabled state is recomputed from the passed ids and flags on each recomposition.
 */
@Composable
fun CloudDeviceCard(
    item: CloudMemberProduct,
    labels: CloudYdLabels?,
    renewEnabled: Boolean,
    addDiskEnabled: Boolean,
    selfOpSubmittingId: Int?,
    remoteOpeningId: Int?,
    remoteEnabled: Boolean,
    onAllocate: () -> Unit,
    onRemote: () -> Unit,
    onRenew: () -> Unit,
    onRename: () -> Unit,
    onDisk: () -> Unit,
    onSelfRebuild: () -> Unit,
    onMore: () -> Unit,
) {
    // Spec metrics are computed here and passed down, so SpecMetricsRow only has to lay them out.
    val specs = cloudSpecMetrics(item)
    // The button list is built before layout because its emptiness decides whether the divider and
    // action row are drawn at all.
    val actions = buildCloudCardActions(
        item = item,
        labels = labels,
        renewEnabled = renewEnabled,
        addDiskEnabled = addDiskEnabled,
        selfOpSubmittingId = selfOpSubmittingId,
        remoteOpeningId = remoteOpeningId,
        remoteEnabled = remoteEnabled,
        onAllocate = onAllocate,
        onRemote = onRemote,
        onRenew = onRenew,
        onRename = onRename,
        onDisk = onDisk,
        onSelfRebuild = onSelfRebuild,
        onMore = onMore,
    )
    // CardRadius is used for both the border and the card shape, so the thin outline follows the
    // rounded corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(0.5.dp, Color(0x08000000), CardRadius),
        shape = CardRadius,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        // IntrinsicSize.Min sizes the row to its tallest child, which lets the visual column's
        // fillMaxHeight stretch to the content height; heightIn keeps at least 150.dp when content
        // is short.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .heightIn(min = 150.dp),
        ) {
            CardVisual(
                product = item,
                modifier = Modifier
                    .width(104.dp)
                    .fillMaxHeight(),
            )
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // The weighted content column takes all space left over, which pins the divider
                // and action row to the bottom of the card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = true)
                        .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 10.dp),
                ) {
                    CardTitleRow(product = item)
                    SpecMetricsRow(specs = specs)
                    CardSummaryRows(product = item, labels = labels)
                    SyncTips(product = item)
                }
                // With no actions, neither the divider nor an empty row is drawn, so the content
                // column fills the whole height.
                if (actions.isNotEmpty()) {
                    HorizontalDivider(thickness = 1.dp, color = DividerColor)
                    ActionRow(actions = actions)
                }
            }
        }
    }
}

/**
 * Maps each key from cloudPrimaryActionKeys to a button and keeps their order; mapNotNull drops
 * any key without a branch. Only the remote and rebuild buttons can be disabled; the rest rely on
 * the default enabled = true.
 */
private fun buildCloudCardActions(
    item: CloudMemberProduct,
    labels: CloudYdLabels?,
    renewEnabled: Boolean,
    addDiskEnabled: Boolean,
    selfOpSubmittingId: Int?,
    remoteOpeningId: Int?,
    remoteEnabled: Boolean,
    onAllocate: () -> Unit,
    onRemote: () -> Unit,
    onRenew: () -> Unit,
    onRename: () -> Unit,
    onDisk: () -> Unit,
    onSelfRebuild: () -> Unit,
    onMore: () -> Unit,
): List<CloudCardAction> {
    return cloudPrimaryActionKeys(
        item = item,
        labels = labels,
        renewEnabled = renewEnabled,
        addDiskEnabled = addDiskEnabled,
    ).mapNotNull { key ->
        when (key) {
            "remote" -> CloudCardAction(
                key = "remote",
                label = if (remoteOpeningId == item.id) "进入中" else "进入",
                iconRes = R.drawable.ic_cloud_action_remote,
                enabled = remoteOpeningId == null && remoteEnabled,
                onClick = onRemote,
            )

            "rename" -> CloudCardAction(
                key = "rename",
                label = "改名",
                iconRes = R.drawable.ic_cloud_action_rename,
                onClick = onRename,
            )

            "disk" -> CloudCardAction(
                key = "disk",
                label = "加盘",
                iconRes = R.drawable.ic_cloud_action_disk,
                onClick = onDisk,
            )

            "more" -> CloudCardAction(
                key = "more",
                label = "更多",
                iconRes = R.drawable.ic_cloud_action_more,
                onClick = onMore,
            )

            "renew" -> CloudCardAction(
                key = "renew",
                label = "续费",
                iconRes = R.drawable.ic_cloud_action_renew,
                onClick = onRenew,
            )

            "rebuild" -> {
                // Busy state comes from isSelfOpBusy, while the label checks only for an exact id
                // match. A card can therefore be disabled while still showing the normal reset
                // label.
                val selfOpBusy = isSelfOpBusy(item, selfOpSubmittingId)
                CloudCardAction(
                    key = "rebuild",
                    label = if (selfOpSubmittingId == item.id) "提交中" else "重置",
                    iconRes = R.drawable.ic_cloud_action_rebuild,
                    enabled = !selfOpBusy,
                    onClick = onSelfRebuild,
                )
            }

            "allocate" -> CloudCardAction(
                key = "allocate",
                label = "分配",
                iconRes = R.drawable.ic_cloud_action_allocate,
                onClick = onAllocate,
            )

            else -> null
        }
    }
}

/**
 * Self-action products get remote, rename, rebuild and more. All others get renew, disk, rename,
 * allocate and more. Each is gated by its own predicate, and the order here is the order on
 * screen.
 */
internal fun cloudPrimaryActionKeys(
    item: CloudMemberProduct,
    labels: CloudYdLabels?,
    renewEnabled: Boolean,
    addDiskEnabled: Boolean,
): List<String> {
    val keys = mutableListOf<String>()
    if (supportsSelfActions(item)) {
        if (showRemoteButton(item)) keys += "remote"
        if (showRenameButton(item)) keys += "rename"
        // Rebuild has no condition, so every self-action product shows it.
        keys += "rebuild"
        if (hasSelfMoreContent(item, labels, renewEnabled, addDiskEnabled)) keys += "more"
    } else {
        if (showRenewButton(item, renewEnabled)) keys += "renew"
        if (showDataDiskButton(item, addDiskEnabled)) keys += "disk"
        if (showRenameButton(item)) keys += "rename"
        if (showAllocateButton(item)) keys += "allocate"
        // In this branch "more" depends only on extra info or a refund preview.
        if (hasMoreInfo(item, labels) || canPreviewRefund(item)) keys += "more"
    }
    // Caps the row at four buttons by keeping the first four, so later keys are the ones cut. For
    // example, renew, disk, rename, allocate and more gives five keys, and "more" is dropped.
    return keys.take(4)
}

/**
 * In the self-action branch reboot, renew and data disk get no primary button, so any of them, or
 * extra info or a refund preview, is enough to add "more".
 */
private fun hasSelfMoreContent(
    item: CloudMemberProduct,
    labels: CloudYdLabels?,
    renewEnabled: Boolean,
    addDiskEnabled: Boolean,
): Boolean =
    hasMoreInfo(item, labels) ||
        showSelfRebootButton(item) ||
        showRenewButton(item, renewEnabled) ||
        showDataDiskButton(item, addDiskEnabled) ||
        canPreviewRefund(item)

/**
 * Left column of the card: the tile logo is always shown, and the status pill is added below it
 * only when showStatusBadge allows.
 */
@Composable
private fun CardVisual(
    product: CloudMemberProduct,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(VisualGradient)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        WindowsLogo()
        if (showStatusBadge(product)) {
            Spacer(Modifier.height(14.dp))
            StatusPill(product = product)
        }
    }
}

/**
 * A 2x2 grid of white tiles; alpha falls from the top-left tile to the bottom-right one, and the
 * two off-diagonal tiles share the same alpha.
 */
@Composable
private fun WindowsLogo() {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            WindowsTile(color = Color.White.copy(alpha = 0.92f))
            WindowsTile(color = Color.White.copy(alpha = 0.78f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            WindowsTile(color = Color.White.copy(alpha = 0.78f))
            WindowsTile(color = Color.White.copy(alpha = 0.62f))
        }
    }
}

@Composable
private fun WindowsTile(color: Color) {
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(color),
    )
}

/**
 * The 999.dp corner radius is larger than half the pill's height, so both ends come out fully
 * round.
 */
@Composable
private fun StatusPill(product: CloudMemberProduct) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.22f))
            .padding(start = 4.dp, top = 3.dp, end = 8.dp, bottom = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only these three status keys count as a problem; any other key, null included, gets the
        // check mark.
        val isProblem = product.statusKey in setOf("expired", "deleted", "exception")
        StatusMark(isProblem = isProblem)
        Text(
            text = statusLabel(product),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A round 16.dp badge: red with "!" for problem states and green with a check otherwise, with a
 * white ring so it stands out on the gradient.
 */
@Composable
private fun StatusMark(isProblem: Boolean) {
    Box(
        modifier = Modifier
            .size(16.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (isProblem) Color(0xFFFF5A5F) else Color(0xFF22E07A))
            .border(1.5.dp, Color.White, RoundedCornerShape(999.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (isProblem) "!" else "✓",
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }
}

/**
 * A null title renders as empty text rather than removing the row; the weight makes long titles
 * end with an ellipsis instead of pushing width.
 */
@Composable
private fun CardTitleRow(product: CloudMemberProduct) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = cloudCardTitle(product).orEmpty(),
            modifier = Modifier.weight(1f),
            color = inkText,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Returns before the Row when there are no metrics, so the 8.dp top padding is not left behind as
 * a gap.
 */
@Composable
private fun SpecMetricsRow(specs: List<CloudSpecMetric>) {
    if (specs.isEmpty()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most four chips of fixed width are drawn; SpaceBetween spreads the leftover width
        // between them. Four chips take 4 × 38 = 152.dp before spacing.
        specs.take(4).forEach { metric ->
            SpecChip(
                metric = metric,
                modifier = Modifier.width(SpecChipWidth),
            )
        }
    }
}

@Composable
private fun SpecChip(
    metric: CloudSpecMetric,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(25.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(ActionIconBackground),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(specIconRes(metric.key)),
                contentDescription = metric.label,
                modifier = Modifier.size(15.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Text(
            text = metric.value,
            color = Color(0xFF374151),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Several keys share an icon: memory and ram map to one, and disk, sys_disk and data_disk map to
 * another. Any unknown key falls back to the cpu icon, so painterResource always gets a drawable.
 */
private fun specIconRes(key: String): Int = when (key) {
    "cpu" -> R.drawable.ic_cloud_spec_cpu
    "memory", "ram" -> R.drawable.ic_cloud_spec_ram
    "disk", "sys_disk" -> R.drawable.ic_cloud_spec_disk
    "data_disk" -> R.drawable.ic_cloud_spec_disk
    else -> R.drawable.ic_cloud_spec_cpu
}

/**
 * Draws up to two meta lines, region and expiry; if both are missing it returns early and the
 * padded column is not added.
 */
@Composable
private fun CardSummaryRows(
    product: CloudMemberProduct,
    labels: CloudYdLabels?,
) {
    val zone = cloudCardRegionRow(product, labels)?.value
    // A blank expiry string is treated the same as null.
    val expire = product.expireText?.takeIf { it.isNotBlank() }
    if (zone == null && expire == null) return
    Column(
        modifier = Modifier.padding(top = 13.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        zone?.let {
            IconMetaLine(
                iconRes = R.drawable.ic_cloud_meta_zone,
                text = it,
            )
        }
        expire?.let {
            IconMetaLine(
                iconRes = R.drawable.ic_cloud_meta_expire,
                text = "到期时间 ${formatCloudDateTimeFull(it)}",
            )
        }
    }
}

/**
 * The icon has no contentDescription, so accessibility reads only the text, which takes the
 * remaining width and ends with an ellipsis when too long.
 */
@Composable
private fun IconMetaLine(
    iconRes: Int,
    text: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = subText,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SyncTips(product: CloudMemberProduct) {
    // The first matching condition wins, so a product that passes both checks shows the phone-sync
    // tip. When neither matches, the elvis return skips the Text entirely.
    val tip = when {
        isYdPhoneSyncingItem(product) -> "云手机信息同步中，请稍候..."
        isTyCloudSyncingItem(product) -> "天翼云电脑详情同步中，请稍候..."
        else -> null
    } ?: return
    Text(
        text = tip,
        modifier = Modifier.padding(top = 6.dp),
        color = brandBlue,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Each item gets weight 1f, so one to four buttons always share the row width equally.
 */
@Composable
private fun ActionRow(actions: List<CloudCardAction>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        actions.forEach { action ->
            ActionItem(action = action, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * A disabled action is still drawn but cannot be clicked, and its icon tint, circle background and
 * label switch to the grey disabled colours.
 */
@Composable
private fun ActionItem(
    action: CloudCardAction,
    modifier: Modifier = Modifier,
) {
    val iconTint = if (action.enabled) brandBlue else DisabledActionText
    Column(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = action.enabled) { action.onClick() }
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(27.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(if (action.enabled) ActionIconBackground else DisabledActionIconBackground),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(action.iconRes),
                contentDescription = action.label,
                modifier = Modifier.size(16.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(iconTint),
            )
        }
        Text(
            text = action.label,
            color = if (action.enabled) ActionText else DisabledActionText,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shared styling constants used by the composables above.
 */
private val CardRadius = RoundedCornerShape(16.dp)
private val VisualGradient = Brush.verticalGradient(
    listOf(
        Color(0xFF5AA8FF),
        Color(0xFF3B8BFF),
        Color(0xFF2B7CFF),
    ),
)
private val DividerColor = Color(0xFFF0F2F5)
private val ActionIconBackground = Color(0xFFF5F7FA)
private val ActionText = Color(0xFF6B7280)
private val DisabledActionIconBackground = Color(0xFFF1F3F5)
private val DisabledActionText = Color(0xFFAEB6C2)
/**
 * Fixed chip width used by SpecMetricsRow, so the chips line up across cards whatever their value
 * text.
 */
private val SpecChipWidth = 38.dp

/**
 * One resolved button. key mirrors the string from cloudPrimaryActionKeys, and enabled defaults to
 * true unless a branch in buildCloudCardActions sets it.
 */
private data class CloudCardAction(
    val key: String,
    val label: String,
    val iconRes: Int,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
