package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct

/**
 * Data-class equality compares all six fields, so fingerprints match only when products and paging
 * values match.
 */
data class CloudProductListFingerprint(
    val products: List<CloudMemberProduct>,
    val page: Int,
    val pageSize: Int,
    val hasMore: Boolean,
    val total: Int?,
    val totalPages: Int?
)
