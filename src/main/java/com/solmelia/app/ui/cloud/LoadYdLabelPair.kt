/*
 * Pairs an id with its labels, using a default CloudYdLabels() if the request throws.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudYdLabels

internal suspend fun CloudViewModel.loadYdLabelPair(id: Int): Pair<Int, CloudYdLabels> =
    id to runCatching { repo.getYdLabels(id) }.getOrElse { CloudYdLabels() }
