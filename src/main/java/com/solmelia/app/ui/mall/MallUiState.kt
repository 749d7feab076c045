/*
 * Holds mall screen state, starting empty with index 0, loading set and product loading cleared.
 */
package com.solmelia.app.ui.mall

import com.solmelia.app.data.remote.dto.MallGroup
import com.solmelia.app.data.remote.dto.MallProduct

data class MallUiState(
    val groups: List<MallGroup> = emptyList(),
    val products: List<MallProduct> = emptyList(),
    val selectedIndex: Int = 0,
    val loading: Boolean = true,
    val loadingProducts: Boolean = false,
)
