/*
 * Immutable state of the free-trial page; its defaults give a loading page with a placeholder
 * title and message, empty image and rules, no machines, and no connection in progress.
 */
package com.solmelia.app.ui.freetrial

import com.solmelia.app.data.remote.dto.FreeTrialMachine

data class FreeTrialUiState(
    val phase: FreeTrialPagePhase = FreeTrialPagePhase.Loading,
    val title: String = "免费试用",
    val message: String = "敬请期待",
    val previewImage: String = "",
    val rules: String = "",
    val machines: List<FreeTrialMachine> = emptyList(),
    val connecting: Boolean = false,
)
