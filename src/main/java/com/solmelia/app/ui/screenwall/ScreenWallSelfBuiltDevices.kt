/*
 * Builds the add-device choices for one group by starting one async job per candidate in the given
 * scope, so all detail requests run at once. awaitAll returns results in candidate order.
 * Candidates that fail a check become null and are then removed, so the result can be shorter than
 * the input.
 */
package com.solmelia.app.ui.screenwall

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Loads product details concurrently and keeps only the candidates that are desk-ready. */
internal suspend fun selfBuiltDevicesForGroup(
    scope: CoroutineScope,
    candidates: List<CloudMemberProduct>,
    existingIds: Set<Int>,
    model: ScreenWallViewModel,
    groupId: Int,
): List<ScreenWallAddDevice> = candidates
    .map { product ->
        scope.async {
            // A product with no id is dropped without any detail request.
            val pid = product.id ?: return@async null
            // Any exception from the detail fetch becomes null, so one failed request does not
            // fail awaitAll; the merge then runs without detail.
            val detail = runCatching { model.repo.getProductDetail(groupId, pid) }.getOrNull()
            val merged = mergeProductDetail(product, detail)
            if (!isDeskReady(merged)) return@async null
            // Products whose id is already in existingIds stay in the list and are flagged as
            // existing. The channel string depends only on isYdCloudSelf.
            ScreenWallAddDevice(
                instanceId = pid,
                label = deviceLabel(merged),
                cloudId = displayCloudId(merged),
                apiChannel = if (merged.isYdCloudSelf) "yd_cloud_self" else "ty_cloud_self",
                existing = pid in existingIds,
            )
        }
    }
    .awaitAll()
    .filterNotNull()
