/*
 * Collects a flow of strings and passes each emitted value to openActivityH5 as it arrives.
 */
package com.solmelia.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class OpenH5Collector(
    private val openActivityH5: (String) -> Unit,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        openActivityH5(value)
    }
}
