package com.solmelia.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solmelia.app.data.remote.dto.TutorialCategory

// Item content for the category tab row.
fun TutorialCategoryItem(
    items: List<TutorialCategory>,
    selectedCategoryId: Int?,
    onCategorySelect: Function1<Int, Unit>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val category = items[index]
    // Categories without an id get no tab.
    category.id?.let { id ->
        CategoryTab(
            label = category.title ?: "分类",
            selected = selectedCategoryId == id,
            onClick = { onCategorySelect(id) },
        )
    }
}
