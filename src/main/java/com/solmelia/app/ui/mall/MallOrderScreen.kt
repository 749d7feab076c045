/*
 * Renders the order form from the state flow of MallOrderViewModel and sends every user action
 * back to it, either as a method reference or as a small action object built from the view model.
 * The private composables below keep no state except the focus flag in ExtraDiskSection; they get
 * values and callbacks. Payment goes through startPay, which builds the Alipay and WeChat actions
 * and hands them to the view model's submit or payPendingAgain. Those calls decide which of the
 * two actions runs. Three dialogs are drawn after the scaffold, so they appear over the page; each
 * shows while its state field is set: agreementContent, successMessage, showYdNoticeModal.
 */
package com.solmelia.app.ui.mall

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.R
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.auth.PrimaryButton
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.AppLoadingSize
import com.solmelia.app.ui.components.AppPageLoading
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
import com.solmelia.app.ui.theme.dangerRed
import com.solmelia.app.ui.theme.dividerGray
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.util.findActivity

/**
 * Order page of one mall product: package, region and image, extra disk, quantity, order fields,
 * coupon, pay method and the purchase agreement, with the payable amount and the pay button pinned
 * at the bottom. After a successful order the dialog's button hands the group to
 * onCloudGroupActivated; onNeedTyAccount opens the Tianyi account page when the chosen pool has no account.
 */
@Composable
fun MallOrderScreen(
    productId: Int,
    packageId: Int?,
    cloudGroupId: Int?,
    onBack: () -> Unit,
    onCloudGroupActivated: (Int?) -> Unit,
    onNeedTyAccount: () -> Unit,
    viewModel: MallOrderViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The same manager instance goes into both pay actions built in startPay.
    val payManager = ServiceLocator.appPayManager

    MessageHost(viewModel)
    // Keyed on the product, so the page loads once per product; load ignores a repeat call for a
    // product that is already loaded.
    LaunchedEffect(productId) { viewModel.load(productId, packageId) }

    // Both pay steps are bound to the Activity found at click time. Without one, nothing starts.
    fun startPay(action: (AlipayPayAction, WechatPayAction) -> Unit) {
        val activity = context.findActivity()
        if (activity == null) {
            context.toast("无法获取支付环境")
            return
        }
        // The Alipay action needs the Activity, but the WeChat action needs only the manager. The
        // callback gets both, so the view model can pick one based on the selected pay method.
        action(AlipayPayAction(payManager, activity), WechatPayAction(payManager))
    }

    // The scaffold's modifier goes to whichever of the three bodies below is shown: loading,
    // failure, or form.
    SubPageScaffold(title = "确认订单", onBack = onBack) { modifier ->
        val product = state.product
        when {
            // The full-page spinner shows only while there is no product yet. If a product is
            // already in state, the form stays visible during later loading.
            product == null && state.loading -> AppPageLoading(modifier)
            // Once loading has ended with no product, a failure message takes the place of the
            // form.
            product == null -> Box(modifier, contentAlignment = Alignment.Center) {
                Text("商品信息加载失败", color = subText, style = MaterialTheme.typography.bodyMedium)
            }
            else -> Column(modifier) {
                // The weight(1f) makes this scrolling column fill the height left over, so
                // BottomPayBar stays below it and does not scroll away. imePadding comes before
                // the inner padding, so the keyboard inset shrinks the scroll area.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // intro and notice go through stripHtml first; ProductHeader then leaves out
                    // either one when it is null or blank.
                    ProductHeader(
                        name = product.displayName,
                        intro = product.displayIntro?.stripHtml(),
                        notice = product.notice?.stripHtml(),
                    )

                    // Each chip label is the duration, or else the name, or else "套餐", then two
                    // spaces, then ¥ and formatPrice of displayPrice. For example, duration "1个月"
                    // with price "30" gives "1个月  ¥" followed by the formatted 30.
                    if (state.packages.isNotEmpty()) {
                        OptionSection(
                            title = "选择套餐",
                            options = state.packages.map { pkg ->
                                val label = pkg.displayDuration ?: pkg.name ?: "套餐"
                                "$label  ¥${formatPrice(pkg.displayPrice)}"
                            },
                            selected = state.selectedPackageIndex,
                            onSelect = SelectPackageAction(viewModel),
                        )
                    }

                    // Phone products are ordered without region or image.
                    if (!state.isYdPhoneProduct && state.zones.isNotEmpty()) {
                        // onNeedTyAccount is passed through so the view model can open the account
                        // page when the chosen zone needs one.
                        OptionSection(
                            title = state.regionRowLabel,
                            options = state.zones.map { it.displayName },
                            selected = state.selectedZoneIndex,
                            onSelect = { viewModel.selectZone(it, onNeedTyAccount = onNeedTyAccount) },
                        )
                        // With a zone list but no images, the card shows an explanation instead of
                        // an empty chip grid. The wording depends on isTyCloudProduct.
                        if (state.images.isEmpty()) {
                            SectionCard {
                                SectionTitle(state.osSectionTitle)
                                Text(
                                    text = if (state.isTyCloudProduct) "该资源池暂无可选镜像" else "该可用区暂无可选操作系统",
                                    modifier = Modifier.padding(top = 8.dp),
                                    color = mutedText,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        } else {
                            OptionSection(
                                title = state.osSectionTitle,
                                options = state.images.map { it.displayName },
                                selected = state.selectedImageIndex,
                                onSelect = SelectImageAction(viewModel),
                            )
                        }
                    }

                    // setExtraDisk gets every keystroke unchanged; normalizeExtraDisk runs only on
                    // blur. So the typed value may fall outside the step or range until focus
                    // leaves the field.
                    if (state.hasDiskRules) {
                        ExtraDiskSection(
                            value = state.extraDiskGb,
                            step = state.diskStep,
                            min = state.diskOrderMin,
                            max = state.diskMax,
                            onValueChange = viewModel::setExtraDisk,
                            onBlur = viewModel::normalizeExtraDisk,
                        )
                    }

                    // Always shown. The buttons limit the count to 1..maxQuantity from the state.
                    QuantitySection(
                        quantity = state.quantity,
                        max = state.maxQuantity,
                        onDec = DecQtyAction(viewModel),
                        onInc = IncQtyAction(viewModel),
                    )

                    if (state.customFields.isNotEmpty()) {
                        // Built once per composition, outside the loop, and shared by every field
                        // row. Each row passes its own fieldId.
                        val setField = SetCustomFieldAction(viewModel)
                        SectionCard {
                            SectionTitle("订购信息")
                            state.customFields.forEach { field ->
                                val required = state.isManualProduct || field.required == true
                                Text(
                                    text = if (required) "${field.displayName} *" else field.displayName,
                                    modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
                                    color = subText,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // A field with no entry in the map shows as empty text. Whatever
                                // the user types is stored under the field's fieldId.
                                AppTextField(
                                    value = state.customFieldValues[field.fieldId].orEmpty(),
                                    onValueChange = { setField(field.fieldId, it) },
                                    modifier = Modifier.fillMaxWidth(),
                                    placeholder = field.placeholder ?: field.description ?: "请填写${field.displayName}",
                                    keyboardOptions = if (field.isEmail) {
                                        KeyboardOptions(keyboardType = KeyboardType.Email)
                                    } else {
                                        KeyboardOptions.Default
                                    },
                                )
                            }
                        }
                    }

                    // "applied" depends on couponInfo, not on the typed code. A code that was
                    // typed but not applied still shows the "使用" button.
                    CouponSection(
                        code = state.couponCode,
                        applied = state.couponInfo != null,
                        discountText = state.couponInfo?.let { coupon ->
                            coupon.discountText ?: coupon.discountAmount?.let { "已优惠 ¥${formatPrice(it)}" }
                        },
                        onCodeChange = viewModel::setCoupon,
                        onApply = { viewModel.applyCoupon() },
                        onClear = viewModel::clearCoupon,
                    )

                    SectionCard {
                        SectionTitle("支付方式")
                        // Built once for the card and called with the method string of the card
                        // that was tapped.
                        val selectPayMethod = SelectPayMethodAction(viewModel)
                        state.payMethods.forEach { method ->
                            val ui = payMethodUi(method, state.userBalance)
                            Spacer(Modifier.height(10.dp))
                            PaymentMethodCard(
                                title = ui.title,
                                subtitle = ui.subtitle,
                                iconRes = ui.iconRes,
                                selected = state.payMethod == method,
                                onClick = { selectPayMethod(method) },
                            )
                        }
                        // The warning sits under the method cards while yundouDisabled is set; it
                        // does not change the selection.
                        if (state.yundouDisabled) {
                            Text(
                                text = "云豆余额不足，请切换支付方式",
                                modifier = Modifier.padding(top = 8.dp),
                                color = dangerRed,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    // Ticking the box and opening the agreement are separate actions; opening it
                    // fills agreementContent, which shows the dialog below.
                    AgreementRow(
                        checked = state.agreementChecked,
                        onCheckedChange = SetAgreementAction(viewModel),
                        onOpen = LoadAgreementAction(viewModel),
                    )

                    // A stored order number means the last payment did not finish; it can be paid
                    // again with the pay method selected now.
                    if (state.pendingOrderNo != null) {
                        // While submitting, the row stops taking taps, so a second payment cannot
                        // start while one is running.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !state.submitting) {
                                    // Goes through startPay like the main button, so it is also a
                                    // no-op with a toast when no Activity is found.
                                    startPay { alipay, wechat ->
                                        viewModel.payPendingAgain({ alipay(it) }, { wechat(it) })
                                    }
                                }
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            ContinuePaymentText()
                        }
                    }
                }

                // Placed outside the scroll column, so the amount and button stay visible. enabled
                // is the inverse of the view model's submitDisabled.
                BottomPayBar(
                    amount = state.payableAmount,
                    previewLoading = state.previewLoading,
                    submitting = state.submitting,
                    enabled = !state.submitDisabled,
                    onSubmit = {
                        startPay { alipay, wechat ->
                            viewModel.submit({ alipay(it) }, { wechat(it) })
                        }
                    },
                )
            }
        }
    }

    // The dialog stays up while agreementContent is non-null; dismissing it runs
    // CloseAgreementAction.
    state.agreementContent?.let { content ->
        ProtocolDialog(
            title = "购买协议",
            content = content,
            onDismiss = CloseAgreementAction(viewModel),
        )
    }

    // Closing the success dialog in any way takes the user to the group on the cloud tab.
    state.successMessage?.let { title ->
        val finish = {
            viewModel.dismissSuccess()
            onCloudGroupActivated(cloudGroupId ?: state.product?.groupId)
        }
        // The group passed on prefers the cloudGroupId argument and falls back to the product's
        // groupId; both may be null. The same finish lambda serves the dismiss and the "去查看"
        // button.
        AppDialog(
            title = title,
            onDismiss = finish,
            actions = {
                AppDialogActions(
                    confirmText = "去查看",
                    onConfirm = finish,
                    dismissText = null,
                )
            },
        ) {
            state.successBody?.let {
                Text(it, color = subText, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // The notice dialog shows while showYdNoticeModal is set. Declining, through the dialog's
    // dismiss or "不同意", calls dismissYdNotice with onBack so the view model can leave the page.
    if (state.showYdNoticeModal) {
        // Read on each recomposition. With countdown 3 the button reads "确认(3s)" and is disabled;
        // it becomes "确认" and enabled only at 0.
        val countdown = state.ydNoticeCountdown
        AppDialog(
            title = "温馨提示",
            onDismiss = { viewModel.dismissYdNotice(onBack) },
            dismissible = false,
            actions = {
                AppDialogActions(
                    confirmText = if (countdown > 0) "确认(${countdown}s)" else "确认",
                    onConfirm = viewModel::confirmYdNotice,
                    confirmEnabled = countdown == 0,
                    dismissText = "不同意",
                    onDismiss = { viewModel.dismissYdNotice(onBack) },
                )
            },
        ) {
            MallOrderNotice()
        }
    }
}

/** wechat / alipay / yundou 三种支付方式的展示文案与图标；云豆显示当前余额。 */
private fun payMethodUi(method: String, balance: String?): PayMethodUi = when (method) {
    "wechat" -> PayMethodUi("微信支付", "微信 App 安全支付", R.drawable.ic_pay_wechat)
    "alipay" -> PayMethodUi("支付宝支付", "支付宝 App 快捷支付", R.drawable.ic_pay_alipay)
    "yundou" -> PayMethodUi("云豆支付", "余额：${balance ?: "0.00"} 云豆", R.drawable.ic_pay_yundou)
    else -> PayMethodUi(method, "", R.drawable.ic_pay_yundou)
}

/**
 * Shared heading style for every card on this page.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, color = inkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
}

/**
 * The notice gets a tinted rounded box, so it stands out from the plain intro text.
 */
@Composable
private fun ProductHeader(name: String, intro: String?, notice: String?) {
    SectionCard {
        Text(name, color = inkText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        if (!intro.isNullOrBlank()) {
            Text(intro, Modifier.padding(top = 8.dp), color = subText, style = MaterialTheme.typography.bodySmall)
        }
        if (!notice.isNullOrBlank()) {
            Text(
                text = notice,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(brandBlueLight)
                    .padding(10.dp),
                color = subText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A titled card of choices, two per row; the chip's position in the whole list is what onSelect
 * receives.
 */
@Composable
private fun OptionSection(
    title: String,
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // Chips are laid out in rows of two, not in a lazy grid. A long list is drawn in full inside
    // the page scroll.
    SectionCard {
        SectionTitle(title)
        Column(
            modifier = Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // chunked(2) splits the list into pairs. With 5 options the rows are [0,1], [2,3] and
            // [4], and index = rowIndex * 2 + i, so the last chip (row 2, i 0) reports 4.
            options.chunked(2).forEachIndexed { rowIndex, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEachIndexed { i, option ->
                        val index = rowIndex * 2 + i
                        OptionChip(
                            text = option,
                            selected = selected == index,
                            modifier = Modifier.weight(1f),
                            onClick = { onSelect(index) },
                        )
                    }
                    // A lone chip in the last row gets a weighted spacer, so it keeps half the
                    // width instead of stretching across the row.
                    if (row.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun OptionChip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One shape is used for the clip and the border, so the tint and the outline share the same
    // corners.
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) brandBlueLight else Color.White)
            .border(1.dp, if (selected) brandBlue else dividerGray, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Long labels such as a package name plus price wrap to at most two lines.
        Text(
            text = text,
            color = if (selected) brandBlue else inkText,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Extra data disk in GB; the typed value is rounded to the step and clamped when the field loses focus. */
@Composable
private fun ExtraDiskSection(
    value: String,
    step: Int,
    min: Int,
    max: Int,
    onValueChange: (String) -> Unit,
    onBlur: () -> Unit,
) {
    // Remembers the last focus state, so the handler below can tell a real blur from the first
    // unfocused report.
    var focused by remember { mutableStateOf(false) }
    SectionCard {
        SectionTitle("数据盘")
        AppTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .onFocusChanged {
                    // Only a change from focused to unfocused normalizes, not the first report.
                    if (focused && !it.isFocused) onBlur()
                    // Updated after the check; setting it first would make the check see the new
                    // value and never detect the blur.
                    focused = it.isFocused
                },
            placeholder = "0",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            trailingIcon = { Text("GB", color = subText) },
        )
        // The hint is filled from the state's rules. For example, step 10, min 20 and max 500 read
        // "按 10GB 递增，起购 20GB，最大 500GB".
        Text(
            text = "可选，按 ${step}GB 递增，起购 ${min}GB，最大 ${max}GB；填 0 不加购",
            modifier = Modifier.padding(top = 8.dp),
            color = mutedText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun QuantitySection(
    quantity: Int,
    max: Int,
    onDec: () -> Unit,
    onInc: () -> Unit,
) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SectionTitle("购买数量")
                Text("最多 $max 台", color = mutedText, style = MaterialTheme.typography.bodySmall)
            }
            // Minus is disabled at 1 and plus at max, so the taps never go below 1 or past max.
            StepperButton("−", enabled = quantity > 1, onClick = onDec)
            Text(
                text = quantity.toString(),
                modifier = Modifier.width(44.dp),
                color = inkText,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            StepperButton("+", enabled = quantity < max, onClick = onInc)
        }
    }
}

@Composable
private fun StepperButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the button turns grey and clickable ignores taps. The decision about the
    // limits stays with the caller.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (enabled) brandBlueLight else Color(0xFFF3F4F6))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) brandBlue else mutedText, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun CouponSection(
    code: String,
    applied: Boolean,
    discountText: String?,
    onCodeChange: (String) -> Unit,
    onApply: () -> Unit,
    onClear: () -> Unit,
) {
    SectionCard {
        SectionTitle("优惠码")
        Row(
            modifier = Modifier.padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCodeChange gets the raw text; the code takes effect only after "使用" is tapped.
            AppTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier.weight(1f),
                placeholder = "请输入优惠码",
            )
            Spacer(Modifier.width(10.dp))
            // One pill switches roles: "使用" calls onApply while no coupon is applied, and "清除"
            // calls onClear after one is.
            Text(
                text = if (applied) "清除" else "使用",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (applied) Color(0xFFF3F4F6) else brandBlue)
                    .clickable(onClick = if (applied) onClear else onApply)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = if (applied) subText else Color.White,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The discount line needs both an applied coupon and non-blank text, so a coupon with
        // neither text nor amount shows nothing.
        if (applied && !discountText.isNullOrBlank()) {
            Text(
                text = discountText,
                modifier = Modifier.padding(top = 8.dp),
                color = ctaOrange,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun AgreementRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Tapping the box and tapping the label both go through the same onCheckedChange.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = brandBlue),
        )
        // The label sends the negated current value, so tapping it works like tapping the
        // checkbox.
        Text(
            text = "我已阅读并同意",
            modifier = Modifier.clickable { onCheckedChange(!checked) },
            color = subText,
            style = MaterialTheme.typography.bodySmall,
        )
        // The agreement name only opens the content; it does not tick the box.
        Text(
            text = "《购买协议》",
            modifier = Modifier
                .clickable(onClick = onOpen)
                .padding(vertical = 8.dp),
            color = brandBlue,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun BottomPayBar(
    amount: String,
    previewLoading: Boolean,
    submitting: Boolean,
    enabled: Boolean,
    onSubmit: () -> Unit,
) {
    // navigationBarsPadding keeps the button above the system navigation bar in edge-to-edge
    // layouts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("应付：", color = subText, style = MaterialTheme.typography.bodyMedium)
        Text("¥${formatPrice(amount)}", color = ctaOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // While the price preview reloads, the spinner sits next to the last amount instead of
        // replacing it.
        if (previewLoading) {
            Spacer(Modifier.width(6.dp))
            AppLoadingIndicator(size = AppLoadingSize.Button, color = ctaOrange)
        }
        Spacer(Modifier.weight(1f))
        // The button shows its loading state while submitting, and it follows enabled
        // independently of that.
        PrimaryButton(
            text = "立即支付",
            loading = submitting,
            onClick = onSubmit,
            modifier = Modifier.width(140.dp),
            enabled = enabled,
        )
    }
}
