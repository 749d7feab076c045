/*
 * Holds one loaded page of member products with its paging state; either total may be null.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct

internal data class CloudGroupListCache(
    val products: List<CloudMemberProduct>,
    val page: Int,
    val pageSize: Int,
    val hasMore: Boolean,
    val total: Int?,
    val totalPages: Int?
)
