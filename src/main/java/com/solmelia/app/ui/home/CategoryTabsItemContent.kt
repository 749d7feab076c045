/*
 * Draws one category tab for a lazy-list index. It looks up the category at that index and marks
 * the tab selected when its id equals selectedCategoryId. A fixed title is used when the category
 * has none.
 */
package com.solmelia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solmelia.app.data.remote.dto.MarketingCategory

internal class CategoryTabsItemContent(
    private val items: List<MarketingCategory>,
    private val selectedCategoryId: Int?,
    private val onSelect: (Int?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        CategoryTab(
            title = category.title ?: "分类",
            selected = selectedCategoryId == category.id,
            onClick = remember(onSelect, category) {
                { onSelect(category.id) }
            },
        )
    }
}
