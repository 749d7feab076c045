/*
 * Shows a cloud-account management page: a top bar with a back action, a row of tabs, and the
 * content for the selected tab beneath them. CloudAccountManageScreen holds the selected tab as
 * saveable state. CloudAccountTabRow only reads that tab and reports clicks through onSelect,
 * which writes the state back, so the content switch recomposes. The two view models come from
 * viewModel() by default and are handed to their tab contents, while the third tab's content
 * receives none here.
 */
package com.solmelia.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solmelia.app.ui.components.AppTopBar
import com.solmelia.app.ui.theme.appBackground
import com.solmelia.app.ui.theme.appPageGradient
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.subText

@Composable
fun CloudAccountManageScreen(
    onBack: () -> Unit,
    initialTab: CloudAccountTab = CloudAccountTab.YD_PC,
    ydAccountsViewModel: YdAccountsViewModel = viewModel(),
    ydPhoneAccountsViewModel: YdPhoneAccountsViewModel = viewModel()
) {
    // rememberSaveable keeps the chosen tab across configuration changes. initialTab only seeds
    // the first composition, so a later change to the argument does not switch tabs.
    var tab by rememberSaveable { mutableStateOf(initialTab) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = appBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(appPageGradient()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AppTopBar(title = "云账号管理", onBack = onBack)
            CloudAccountTabRow(tab = tab, onSelect = { tab = it })
            // Only the selected tab's content is composed. Switching tabs drops the other content
            // from composition, but the view models live outside it and keep their state.
            when (tab) {
                CloudAccountTab.YD_PC ->
                    YdAccountsTabContent(modifier = Modifier.fillMaxSize(), model = ydAccountsViewModel)
                CloudAccountTab.YD_PHONE ->
                    YdPhoneAccountsTabContent(modifier = Modifier.fillMaxSize(), viewModel = ydPhoneAccountsViewModel)
                CloudAccountTab.CTYUN ->
                    TyAccountsTabContent(modifier = Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun CloudAccountTabRow(
    tab: CloudAccountTab,
    onSelect: (CloudAccountTab) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Builds one equal-width cell per tab entry, in declaration order. For example, three tabs
        // each get a third of the row width after the two 8 dp gaps.
        CloudAccountTab.entries.forEach { item ->
            val selected = tab == item
            // Modifier order matters here: clip comes before background so the fill is rounded,
            // and clickable comes before padding so the padded area also responds to taps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) brandBlue else Color.White)
                    .clickable { onSelect(item) }
                    .padding(horizontal = 6.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // maxLines = 1 stops a long label from growing the cell's height inside the narrow
                // weighted cells.
                Text(
                    text = item.label,
                    color = if (selected) Color.White else subText,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
