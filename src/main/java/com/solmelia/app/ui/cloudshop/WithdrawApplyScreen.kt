/*
 * A Compose screen for asking to withdraw cloud beans to an Alipay account. It reads everything it
 * shows from the view model's state flow and sends every edit, checkbox toggle, protocol tap and
 * submit press back to view-model callbacks, so the screen itself keeps no state. When the state
 * reports done, the screen waits briefly and then navigates back. The agreement text can be opened
 * from a link card into a dialog, and both are driven by state fields.
 */
package com.solmelia.app.ui.cloudshop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmelia.app.ui.auth.PrimaryButton
import com.solmelia.app.ui.components.AppTextField
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.ProtocolDialog
import com.solmelia.app.ui.components.SectionCard
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mallAccentGradient
import com.solmelia.app.ui.theme.subText
import kotlinx.coroutines.delay

@Composable
fun WithdrawApplyScreen(onBack: () -> Unit, viewModel: WithdrawApplyViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates made in the background show up when the screen returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    MessageHost(viewModel)
    // The effect is keyed on state.done, so it restarts whenever done changes. When done becomes
    // true, onBack runs after 700 ms. If done turns false before then, or the screen leaves
    // composition, the coroutine is cancelled and no navigation happens.
    LaunchedEffect(state.done) { if (state.done) { delay(700); onBack() } }
    SubPageScaffold("云小豆提现", onBack) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.fillMaxWidth().background(mallAccentGradient(), RoundedCornerShape(24.dp)).padding(20.dp)) {
                // A null cloudBeans value is shown as "0".
                Column { Text("可提现云小豆", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium); Text(state.cloudBeans?:"0", color = Color.White, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.padding(top = 4.dp)) }
            }
            // The field shows state.beans, so what appears is whatever onBeans writes back into
            // state. The Number keyboard type only picks the soft keyboard layout.
            SectionCard { Column { Text("提现数量", color = inkText, style = MaterialTheme.typography.titleMedium); AppTextField(state.beans, viewModel::onBeans, Modifier.fillMaxWidth().padding(top = 12.dp), "请输入提现的云小豆数量", singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)) } }
            SectionCard { Column {
                Text("收款支付宝", color = inkText, style = MaterialTheme.typography.titleMedium)
                // A bound account is shown read-only, with "--" for a missing name or account.
                // Otherwise the two input fields let the user enter both values.
                if (state.alipayBound) {
                    Text("姓名：${state.alipayName ?: "--"}", color = subText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 10.dp))
                    Text("账号：${state.alipayAccount ?: "--"}", color = subText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                } else {
                    AppTextField(state.inputName, viewModel::onName, Modifier.fillMaxWidth().padding(top = 12.dp), "支付宝实名姓名", singleLine = true)
                    AppTextField(state.inputAccount, viewModel::onAccount, Modifier.fillMaxWidth().padding(top = 8.dp), "支付宝账号（手机号/邮箱）", singleLine = true)
                }
            } }
            // The link card appears only when withdrawalContent has non-whitespace text. Tapping
            // the link calls showProtocol, and the dialog is then shown from state.showProtocol.
            if (state.withdrawalContent.isNotBlank()) SectionCard { Column { Text(state.withdrawalTitle, color = inkText, style = MaterialTheme.typography.titleMedium); Text("点击查看《${state.withdrawalTitle}》", color = brandBlue, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp).clickable { viewModel.showProtocol() }) } }
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(state.agreed, viewModel::onAgreed, colors = CheckboxDefaults.colors(checkedColor = brandBlue)); Text("我已阅读并同意提现服务协议", color = subText, style = MaterialTheme.typography.bodySmall) }
            PrimaryButton(if (state.loading) "提交中..." else "申请提现", state.loading, viewModel::submit)
        }
    }
    // The dialog is composed after the scaffold, outside it. It stays up while state.showProtocol
    // is true, and dismissProtocol is its dismiss callback.
    if (state.showProtocol) ProtocolDialog(state.withdrawalTitle, state.withdrawalContent, viewModel::dismissProtocol)
}
