/*
 * Screen state for one tutorial's detail; it starts as loading, with no detail or error.
 */
package com.solmelia.app.ui.profile

import com.solmelia.app.data.remote.dto.TutorialDetail

data class TutorialDetailUiState(
    val loading: Boolean = true,
    val detail: TutorialDetail? = null,
    val error: String? = null,
)
