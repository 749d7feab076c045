package com.solmelia.app.ui.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted flag into Compose state, and each emission replaces the previous one.
 */
private class PinPaginationCollector(private val state: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        state.value = value
    }
}
