/*
 * Shows one-shot text messages as toasts, taken from either a given flow or a view model's
 * messages.
 */
package com.solmelia.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.solmelia.app.ui.BaseViewModel
import kotlinx.coroutines.flow.Flow

// 订阅一路一次性消息流，逐条以 toast 弹出非空白消息
@Composable
fun MessageHost(messages: Flow<String>) {
    val context = LocalContext.current
    // Collection restarts when a different flow instance is passed and stops when the host leaves
    // composition.
    LaunchedEffect(messages) { messages.collect { if (it.isNotBlank()) context.toast(it) } }
}

@Composable
fun MessageHost(viewModel: BaseViewModel) = MessageHost(viewModel.messages)
