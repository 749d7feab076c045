/*
 * Holds the contact-us screen state: categories, the selected category, loaded tutorials, and
 * separate loading flags.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.TutorialArticle
import com.solmelia.app.data.remote.dto.TutorialCategory

/**
 * Defaults set initialLoading and hasMore to true, so the first page is still expected.
 */
data class ContactUsUiState(
    val categories: List<TutorialCategory> = emptyList(),
    val selectedCategoryId: Int? = null,
    val tutorials: List<TutorialArticle> = emptyList(),
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val listLoading: Boolean = false,
    val hasMore: Boolean = true,
    val serviceLoading: Boolean = false,
)
