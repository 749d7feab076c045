/*
 * Renders the bean recharge page: an amount field, an optional three-column tier grid, a payment
 * channel list, a pay button and two dialogs. All shown values come from RechargeViewModel's state
 * flow, and every tap or edit is sent back to the view model, which holds the amount, selected
 * tier, channel, loading flag and dialog contents. A non-blank initial amount is pushed into the
 * view model once per distinct value. Every resume asks the view model to query a pending order.
 * The pay button finds the hosting Activity at click time and hands the Alipay and WeChat payment
 * steps to the view model.
 */
package com.solmelia.app.ui.profile

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.R
import com.solmelia.app.data.remote.dto.RechargeTier
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.auth.PrimaryButton
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.PaymentMethodCard
import com.solmelia.app.ui.components.ProtocolDialog
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.components.toast
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.ctaOrange
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

@Composable
fun RechargeScreen(
    initialAmount: String? = null,
    onBack: () -> Unit,
    viewModel: RechargeViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The same manager instance goes into both payment steps built on click.
    val payManager = ServiceLocator.appPayManager

    MessageHost(viewModel)

    // Keyed on initialAmount, so this runs on first composition and again only when the argument
    // changes; ordinary recompositions never overwrite what the user typed, and a null or blank
    // argument leaves the amount as it is.
    LaunchedEffect(initialAmount) {
        initialAmount?.takeIf { it.isNotBlank() }?.let { viewModel.onAmount(it) }
    }

    // The block runs on every ON_RESUME, including the first one and any return from another app;
    // the pause hook is empty because nothing needs undoing.
    LifecycleResumeEffect(Unit) {
        viewModel.queryPendingOrder()
        onPauseOrDispose { }
    }

    SubPageScaffold(title = "云豆充值", onBack = onBack) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 自定义金额
            SectionCard {
                Column {
                    Text("充值云豆", fontWeight = FontWeight.Bold, color = inkText, style = MaterialTheme.typography.titleMedium)
                    AppTextField(
                        value = state.amount,
                        onValueChange = viewModel::onAmount,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        placeholder = "请输入云豆数量",
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        trailingIcon = { Text("云豆", color = subText) }
                    )
                    Text(
                        text = "1 云豆 = 1 元，充值后不可退款",
                        modifier = Modifier.padding(top = 8.dp),
                        color = subText,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // With no tiers the whole tier card is left out, so the rows computed below are never
            // zero.
            if (state.tiers.isNotEmpty()) {
                SectionCard {
                    Column {
                        Text("充值档位", fontWeight = FontWeight.Bold, color = inkText, style = MaterialTheme.typography.titleMedium)
                        val cellHeight = 98
                        val spacing = 10
                        // Ceiling division by three columns: 7 tiers give (7 + 2) / 3 = 3 rows,
                        // and 6 tiers give 2.
                        val rows = (state.tiers.size + 2) / 3
                        // A lazy grid cannot be measured with unbounded height inside the
                        // vertically scrolling column, so its height is fixed here. cellHeight
                        // must match TierCell's 98dp, and the 14 covers the top padding below. For
                        // 3 rows: 3 * 98 + 14 + 2 * 10 = 328dp. The coerceAtLeast keeps the
                        // spacing term from going negative.
                        val gridHeight = (rows * cellHeight + 14 + (rows - 1).coerceAtLeast(0) * spacing).dp
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(3),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(gridHeight)
                                .padding(top = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(spacing.dp),
                            horizontalArrangement = Arrangement.spacedBy(spacing.dp)
                        ) {
                            // A tap writes the tier's amount into the same field the user types
                            // in, with a null amount becoming an empty string; the highlight is
                            // then recomputed from state by isTierSelected.
                            items(state.tiers) { tier ->
                                TierCell(
                                    tier = tier,
                                    selected = isTierSelected(tier, state),
                                    onClick = { viewModel.onAmount(tier.rechargeAmount.orEmpty()) }
                                )
                            }
                        }
                    }
                }
            }

            SectionCard {
                Column {
                    Text("支付方式", fontWeight = FontWeight.Bold, color = inkText, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(14.dp))
                    // Rows follow the list order, and a row counts as selected when its code
                    // equals selectedChannel. The 10dp gap goes only between rows, never after the
                    // last one.
                    state.channels.forEachIndexed { index, channel ->
                        ChannelRow(
                            channel = channel,
                            selected = state.selectedChannel == channel.code,
                            onClick = { viewModel.selectChannel(channel.code) }
                        )
                        if (index != state.channels.lastIndex) {
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                }
            }

            PrimaryButton(
                text = if (state.loading) "处理中..." else "立即充值",
                loading = state.loading,
                onClick = {
                    val activity = context.findActivity()
                    if (activity != null) {
                        // The Alipay step captures the Activity found at click time. This screen
                        // only passes the Alipay and WeChat pay steps; the view model decides when
                        // to call them.
                        viewModel.recharge(
                            AlipayPaymentAction(payManager, activity),
                            WechatPaymentAction(payManager)
                        )
                    } else {
                        // Without an Activity only a toast is shown and recharge is not called.
                        context.toast("无法获取支付环境")
                    }
                }
            )

            // The link asks the view model to load the agreement; the dialog further down appears
            // once agreementContent is non-null.
            AgreementHint(onOpen = viewModel::loadAgreement)
        }
    }

    // The dialog stays up while resultMessage is non-null. Both outside dismissal and the confirm
    // button call dismissResult, and the null dismissText leaves a single button.
    state.resultMessage?.let { message ->
        AppDialog(
            title = state.resultTitle,
            onDismiss = viewModel::dismissResult,
            actions = {
                AppDialogActions(
                    confirmText = "我知道了",
                    onConfirm = viewModel::dismissResult,
                    dismissText = null
                )
            }
        ) {
            Text(
                text = message,
                color = subText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // Shown while agreementContent is non-null; closeAgreement must clear it for the dialog to go
    // away.
    state.agreementContent?.let { content ->
        ProtocolDialog(
            title = "购买协议",
            content = content,
            onDismiss = viewModel::closeAgreement
        )
    }
}

/**
 * Each cell has a fixed 98dp height that the grid's cellHeight relies on. A corner tag shows "已选"
 * in brand blue when selected, which replaces any badge, or otherwise the orange badge text. The
 * content moves down 6dp whenever a badge exists, whether or not the cell is selected.
 */
@Composable
internal fun TierCell(
    tier: RechargeTier,
    selected: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    val amount = tier.rechargeAmount ?: ""
    val badge = tierBadgeText(tier)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(98.dp)
            .clip(shape)
            .background(if (selected) brandBlueLight else Color.White)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) brandBlue else Color(0xFFE2E8F0),
                shape = shape
            )
            .clickable(onClick = onClick)
    ) {
        // When selected is true the badge text is ignored, so orEmpty only matters for an
        // unselected cell, where badge is already non-null.
        if (badge != null || selected) {
            Text(
                text = if (selected) "已选" else badge.orEmpty(),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(
                        if (selected) brandBlue else ctaOrange,
                        RoundedCornerShape(bottomStart = 10.dp)
                    )
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(horizontal = 8.dp)
                .padding(top = if (badge == null) 0.dp else 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The same amount string fills both the coin count and the price, matching the
            // one-to-one rate shown under the input. A null amount gives "币" and "售价 元".
            Text(
                "${amount}币",
                color = if (selected) brandBlue else inkText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                "售价 ${amount}元",
                modifier = Modifier.padding(top = 6.dp),
                color = subText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// 有档位 id 时按 id 匹配，否则按金额数值匹配
internal fun isTierSelected(tier: RechargeTier, state: RechargeUiState): Boolean {
    // Once a tier has an id, its amount is never compared, so typing that tier's amount does not
    // highlight it unless the view model also sets selectedTierId.
    tier.tierId?.let { return state.selectedTierId == it }
    val tierAmount = tier.rechargeAmount?.toDoubleOrNull() ?: return false
    // The comparison is numeric, so "100" and "100.00" both parse to 100.0 and match. An input
    // that does not parse gives null and never matches.
    return state.amount.toDoubleOrNull() == tierAmount
}

/**
 * A non-blank label wins. Otherwise the bonus is used unless it is blank or numerically zero ("0",
 * "0.00"), so a bonus of "5" becomes "赠5豆". A non-numeric, non-blank bonus is shown as it is, and
 * null means no badge.
 */
private fun tierBadgeText(tier: RechargeTier): String? =
    tier.label?.takeIf { it.isNotBlank() } ?: tier.bonusText?.let { bonus ->
        if (bonus.isBlank() || bonus.toDoubleOrNull() == 0.0) null else "赠${bonus}豆"
    }

/**
 * LocalContext can be a wrapper around the Activity, so this follows the baseContext chain until
 * it reaches an Activity. It returns null when the chain ends in a context that is not a
 * ContextWrapper.
 */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Only the bracketed title is clickable, and its vertical padding enlarges the touch area without
 * moving the row.
 */
@Composable
private fun AgreementHint(onOpen: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("支付即视为同意", color = subText, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.width(2.dp))
        Text(
            text = "《购买协议》",
            color = brandBlue,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(onClick = onOpen)
                .padding(vertical = 8.dp)
        )
    }
}

@Composable
private fun ChannelRow(
    channel: PayChannelOption,
    selected: Boolean,
    onClick: () -> Unit
) {
    val ui = channelUi(channel)
    PaymentMethodCard(
        title = ui.title,
        subtitle = ui.subtitle,
        iconRes = ui.iconRes,
        selected = selected,
        onClick = onClick
    )
}

/**
 * Codes are matched case-insensitively by substring, and WeChat is checked first, so a code
 * containing both "wx" and "alipay" is shown as WeChat. A channel's own name is used unless it is
 * blank. Unmatched codes get the generic icon and fall back to the code itself as the title.
 */
private fun channelUi(channel: PayChannelOption): ChannelUi {
    val code = channel.code.lowercase()
    return when {
        code.contains("wechat") || code.contains("wx") -> ChannelUi(
            title = channel.name.ifBlank { "微信支付" },
            subtitle = "微信 App 安全支付",
            iconRes = R.drawable.ic_pay_wechat
        )
        code.contains("alipay") -> ChannelUi(
            title = channel.name.ifBlank { "支付宝支付" },
            subtitle = "支付宝 App 快捷支付",
            iconRes = R.drawable.ic_pay_alipay
        )
        else -> ChannelUi(
            title = channel.name.ifBlank { channel.code },
            subtitle = "请选择支付方式",
            iconRes = R.drawable.ic_pay_yundou
        )
    }
}
