/*
 * Holds the immutable screen state for a grouped cloud-device list: the group list, the current
 * page of products, loading flags, open dialogs, and per-instance refund, self-operation and
 * remote-access state. Computed properties combine page, page size, the API totals and the active
 * group's instance count into pagination text, footer visibility and prev/next enablement. They
 * are recomputed on every read. Remote-entry checks pass the stored cooldown map and tick time to
 * isSelfRemoteEntryEnabled.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudYdLabels
import com.solmelia.app.data.remote.dto.MallGroup
import kotlin.math.ceil
import kotlin.math.max

data class CloudUiState(
    val groups: List<MallGroup> = emptyList(),
    val activeGroupId: Int? = null,
    val products: List<CloudMemberProduct> = emptyList(),
    val ydLabelMaps: Map<Int, CloudYdLabels> = emptyMap(),
    val refreshing: Boolean = false,
    val initialLoading: Boolean = true,
    val groupsLoading: Boolean = false,
    val hasMore: Boolean = false,
    val page: Int = 1,
    val pageSize: Int = CloudDefaultPageSize,
    val total: Int? = null,
    val totalPages: Int? = null,
    val listFetching: Boolean = false,
    val loadingMore: Boolean = false,
    val showGroupDropdown: Boolean = false,
    val showNavMenu: Boolean = false,
    val userAvatar: String? = null,
    val userMobile: String? = null,
    val idDialog: CloudIdDialog? = null,
    val allocateDialog: CloudAllocateDialog? = null,
    val renewDialog: CloudRenewDialog? = null,
    val diskDialog: CloudDiskDialog? = null,
    val renameDialog: CloudRenameDialog? = null,
    val refundDialog: CloudRefundDialog? = null,
    val selfOpDialog: CloudSelfOpDialog? = null,
    val moreInfoDevice: CloudMemberProduct? = null,
    val refundPreviewByInstanceId: Map<Int, CloudRefundPreviewCache> = emptyMap(),
    val refundPreviewLoadingIds: Set<Int> = emptySet(),
    val refundApplyingId: Int? = null,
    val pendingOrderNo: String? = null,
    val renewEnabled: Boolean = true,
    val addDiskEnabled: Boolean = true,
    val selfOpSubmittingId: Int? = null,
    val remoteOpeningId: Int? = null,
    val selfRemoteCooldowns: Map<Int, CloudSelfRemoteState> = emptyMap(),
    val selfRemoteCooldownTickMillis: Long = System.currentTimeMillis(),
) {
    // Empty when activeGroupId is null or matches no group.
    val currentGroupLabel: String
        get() = groups.find { it.id == activeGroupId }?.displayName.orEmpty()

    val paginationLoadedPages: Int
        get() {
            // An empty list reports zero loaded pages whatever page holds; otherwise page is
            // clamped to at least 1.
            if (products.isEmpty()) return 0
            return max(page, 1)
        }

    val paginationKnownTotalCount: Int?
        get() {
            // Negative totals are discarded, the API total takes precedence over the group count,
            // and the result never falls below the products already shown, e.g. total 5 with 8
            // products gives 8.
            val apiTotal = total?.takeIf { it >= 0 }
            val groupInstanceCount = groups.find { it.id == activeGroupId }?.instanceCount?.takeIf { it >= 0 }
            val nominal = apiTotal ?: groupInstanceCount
            return nominal?.let { max(it, products.size) }
        }

    val paginationTotalPages: Int
        get() {
            // For example, a count of 45 with pageSize 20 gives ceil(2.25) = 3 pages. A pageSize
            // of 0 is treated as 1, and an unknown count gives 0. The larger of this value and the
            // server's totalPages wins.
            val fromTotal = paginationKnownTotalCount?.takeIf { it > 0 }?.let { count ->
                max(ceil(count.toDouble() / max(pageSize, 1)).toInt(), 1)
            } ?: 0
            val fromServer = totalPages?.takeIf { it > 0 } ?: 0
            return max(fromTotal, fromServer)
        }

    val paginationPageText: String
        get() {
            // Shows page 1 when nothing is loaded yet.
            val current = paginationLoadedPages.takeIf { it > 0 } ?: 1
            val totalPages = paginationTotalPages
            return if (totalPages > 0) {
                "第 $current/$totalPages 页"
            } else {
                "第 $current 页"
            }
        }

    val paginationCountText: String
        get() {
            val current = products.size
            val total = paginationKnownTotalCount
            // While another page loads, this message replaces the counts.
            if (loadingMore) return "正在切换页面..."
            return if (total != null && total > 0) {
                "本页 $current 台 · 共 $total 台"
            } else {
                "本页 $current 台"
            }
        }

    // Paging stays disabled while any list fetch, initial load or refresh is running.
    val canGoPrevPage: Boolean
        get() = paginationLoadedPages > 1 && !listFetching && !initialLoading && !refreshing

    val canGoNextPage: Boolean
        get() = hasMore && !listFetching && !initialLoading && !refreshing

    val waitingForProducts: Boolean
        get() = groups.isNotEmpty() && products.isEmpty() && (listFetching || initialLoading)

    // With products present, the footer appears for any sign of more than one page, or for a full
    // page that may have a successor.
    val showPaginationFooter: Boolean
        get() = products.isNotEmpty() && (
            paginationLoadedPages > 1 ||
                hasMore ||
                paginationTotalPages > 1 ||
                products.size >= pageSize
            )

    // nowMillis defaults to the stored tick, so the result changes only when that tick is updated,
    // unless the caller passes a time.
    fun isRemoteEntryEnabled(item: CloudMemberProduct, nowMillis: Long = selfRemoteCooldownTickMillis): Boolean {
        return isSelfRemoteEntryEnabled(item, selfRemoteCooldowns, nowMillis)
    }

}
