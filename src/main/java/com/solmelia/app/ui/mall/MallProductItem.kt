/*
 * Renders the product at a given index as a card whose buy action forwards to the view model's buy
 * with the order and login callbacks.
 */
package com.solmelia.app.ui.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solmelia.app.data.remote.dto.MallProduct

@Composable
private fun LazyItemScope.MallProductItem(
    index: Int,
    items: List<MallProduct>,
    viewModel: MallViewModel,
    onOrder: (Int, String, String?, Int?) -> Unit,
    onLogin: () -> Unit,
) {
    val item = items[index]
    // Rebuilt only when one of these keys changes.
    val onBuy = remember(viewModel, item, onOrder, onLogin) {
        { viewModel.buy(item, onOrder, onLogin) }
    }
    MallProductCard(item, onBuy)
}
