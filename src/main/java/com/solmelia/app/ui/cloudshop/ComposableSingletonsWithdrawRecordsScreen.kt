package com.solmelia.app.ui.cloudshop

import androidx.compose.runtime.Composable
import com.solmelia.app.data.remote.dto.CloudShopWithdrawal

// Renders one entry of the withdrawal records list
internal val withdrawRecordItem: @Composable (CloudShopWithdrawal) -> Unit = { record ->
    WithdrawCard(record)
}
