/*
 * Shows the real-name prompt dialog whenever the view model's state asks for it, reading that
 * state in a lifecycle-aware way; confirming hides the prompt and opens real-name selection.
 */
package com.solmelia.app.ui.realname

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solmelia.app.ui.components.RealnamePromptDialog

/** 在需要实名的入口外层挂载实名提示弹窗 */
@Composable
fun RealnameGateHost(
    viewModel: RealnameGateViewModel,
    onGoRealnameSelect: () -> Unit
) {
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    if (uiState.showPrompt) {
        RealnamePromptDialog(
            hint = uiState.hint,
            onDismiss = remember(viewModel) { viewModel::dismissPrompt },
            onConfirm = remember(viewModel, onGoRealnameSelect) {
                {
                    // confirmPrompt keeps the pending action stored, so it can still run later via
                    // runPendingAction.
                    viewModel.confirmPrompt()
                    onGoRealnameSelect()
                }
            }
        )
    }
}
