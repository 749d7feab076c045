/*
 * Holds the whole screen-wall screen as one immutable value. Per-tile maps and the selection share
 * Int ids. The defaults describe an empty, idle wall in two columns with no dialog or sheet open.
 */
package com.solmelia.app.ui.screenwall

/**
 * selectedResolution defaults to the preset whose id equals ScreenWallDefaultResolutionId; first
 * throws at construction if no preset matches.
 */
data class ScreenWallUiState(
    val items: List<ScreenWallItem> = emptyList(),
    val selectedIds: Set<Int> = emptySet(),
    val tileStates: Map<Int, ScreenWallTileState> = emptyMap(),
    val tileControls: Map<Int, ScreenWallTileControl> = emptyMap(),
    val colsPerRow: Int = 2,
    val selectedResolution: ScreenWallResolutionPreset = screenWallResolutions.first { it.id == ScreenWallDefaultResolutionId },
    val refreshing: Boolean = false,
    val initialLoading: Boolean = false,
    val addDialog: ScreenWallAddDialogState = ScreenWallAddDialogState(),
    val sheetType: ScreenWallSheetType? = null,
    val webpageDialogVisible: Boolean = false,
    val webpageUrl: String = "",
    val clipboardDialogVisible: Boolean = false,
    val clipboardText: String = "",
)
