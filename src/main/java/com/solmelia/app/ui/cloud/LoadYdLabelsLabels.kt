/*
 * Fetches label data for every product id in parallel and merges the returned pairs into one map.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudYdLabels
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadYdLabelMaps(
    productIds: List<Int>,
    model: CloudViewModel,
): Map<Int, CloudYdLabels> = coroutineScope {
    // If any call throws, the scope cancels the others and rethrows.
    productIds.map { id ->
        async { model.loadYdLabelPair(id) }
    }.awaitAll().toMap()
}
