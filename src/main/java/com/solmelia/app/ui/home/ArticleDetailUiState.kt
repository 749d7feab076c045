/*
 * Screen state for one article detail: it starts in a loading state, then holds either the detail
 * or an error.
 */
package com.solmelia.app.ui.home

import com.solmelia.app.data.remote.dto.MarketingDetail

data class ArticleDetailUiState(
    val loading: Boolean = true,
    val detail: MarketingDetail? = null,
    val error: String? = null,
)
