/*
 * Enriches one product for a given group and calls repo.getProductDetail at most once.
 */
package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct

/**
 * 商品详情解析：先用分组数据补全商品基本信息；有商品 id 时再拉详情并合并，
 * 详情请求失败则沿用基础数据，最后再用分组数据补全一次。
 */
internal suspend fun CloudViewModel.enrichProductDetail(
    item: CloudMemberProduct,
    groupId: Int?,
): CloudMemberProduct {
    val base = item.enrichFromGroup(groupId)
    // With no id there is no detail request, and the base enriched once from the group is
    // returned.
    val id = base.id ?: return base
    val groupIdForApi = resolveCloudDetailGroupId(base, groupId)
    // Any thrown failure becomes null, so base is used unchanged.
    val detail = runCatching { repo.getProductDetail(groupIdForApi, id) }.getOrNull()
    val merged = if (detail != null) mergeProductDetail(base, detail) else base
    return merged.enrichFromGroup(groupId)
}
