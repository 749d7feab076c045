package com.solmelia.app.ui.cloud

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.MallGroup
import com.solmelia.app.data.remote.dto.stringValue
import com.solmelia.app.ui.navigation.CloudGroupTarget
import java.text.SimpleDateFormat
import java.util.Locale

internal const val CloudDefaultPageSize = 5
internal const val DefaultCloudGroupKeyword = "移动云"
internal const val RefundPreviewCacheMillis = 60_000L
internal const val SelfRebootCooldownMillis = 180_000L
internal const val SelfRebuildCooldownMillis = 240_000L
internal const val SelfNewProductCooldownMillis = 240_000L
internal const val SelfRemoteCooldownTickMillis = 1_000L
internal const val CloudGroupRefreshIntervalMillis = 30_000L

/**
 * Only these four fields are compared, so edits to other group fields are not reported as a
 * change.
 */
internal fun cloudGroupFingerprint(groups: List<MallGroup>): List<CloudGroupFingerprint> =
    groups.map { group ->
        CloudGroupFingerprint(
            id = group.id,
            displayName = group.displayName,
            sort = group.sort,
            instanceCount = group.instanceCount,
        )
    }

internal fun cloudGroupsChanged(current: List<MallGroup>, next: List<MallGroup>): Boolean =
    cloudGroupFingerprint(current) != cloudGroupFingerprint(next)

internal fun cloudProductListFingerprint(
    products: List<CloudMemberProduct>,
    page: Int,
    pageSize: Int,
    hasMore: Boolean,
    total: Int?,
    totalPages: Int?,
): CloudProductListFingerprint =
    CloudProductListFingerprint(
        products = products,
        page = page,
        pageSize = pageSize,
        hasMore = hasMore,
        total = total,
        totalPages = totalPages,
    )

internal fun cloudProductListFingerprint(state: CloudUiState): CloudProductListFingerprint =
    cloudProductListFingerprint(
        products = state.products,
        page = state.page,
        pageSize = state.pageSize,
        hasMore = state.hasMore,
        total = state.total,
        totalPages = state.totalPages,
    )

internal fun cloudProductListChanged(
    state: CloudUiState,
    products: List<CloudMemberProduct>,
    page: Int,
    pageSize: Int,
    hasMore: Boolean,
    total: Int?,
    totalPages: Int?,
): Boolean =
    cloudProductListFingerprint(state) != cloudProductListFingerprint(products, page, pageSize, hasMore, total, totalPages)

internal fun isMobileCloudGroup(group: MallGroup): Boolean {
    val name = group.displayName.trim()
    return name == DefaultCloudGroupKeyword || name.contains(DefaultCloudGroupKeyword)
}

internal fun findDefaultCloudGroup(groups: List<MallGroup>): MallGroup? =
    if (groups.isEmpty()) {
        null
    } else {
        // Exact name match first, then a substring match, then the first group.
        groups.firstOrNull { it.displayName.trim() == DefaultCloudGroupKeyword }
            ?: groups.firstOrNull { isMobileCloudGroup(it) }
            ?: groups.firstOrNull()
    }

internal fun resolveCloudActiveGroupId(
    groups: List<MallGroup>,
    currentGroupId: Int?,
    target: CloudGroupTarget? = null,
): Int? {
    // Priority is the explicit target, then the current group if it still exists, then the
    // default.
    return resolveTargetCloudGroup(groups, target)?.id
        ?: currentGroupId?.takeIf { currentId -> groups.any { it.id == currentId } }
        ?: findDefaultCloudGroup(groups)?.id
}

internal fun resolveTargetCloudGroup(
    groups: List<MallGroup>,
    target: CloudGroupTarget?,
): MallGroup? {
    if (target == null || groups.isEmpty()) return null
    // An unknown groupId falls through to keyword matching.
    target.groupId?.let { targetId ->
        groups.firstOrNull { it.id == targetId }?.let { return it }
    }
    // Matching is a case-insensitive substring test. Blank keywords are dropped, and if none
    // remain there is no match.
    val keywords = target.keywords.map { it.trim().lowercase() }.filter { it.isNotBlank() }
    if (keywords.isEmpty()) return null
    return groups.firstOrNull { group ->
        val name = group.displayName.trim().lowercase()
        keywords.any { keyword -> name.contains(keyword) }
    }
}

/**
 * Returns 0 when neither the item nor the fallback has a group.
 */
internal fun resolveCloudDetailGroupId(item: CloudMemberProduct, fallbackGroupId: Int?): Int =
    item.resolvedGroupId ?: fallbackGroupId ?: 0

/**
 * maxOf keeps a longer existing cooldown from being shortened.
 */
internal fun CloudSelfRemoteState.withRemoteCooldown(
    nowMillis: Long,
    cooldownMillis: Long,
): CloudSelfRemoteState =
    copy(cooldownUntilMillis = maxOf(cooldownUntilMillis, nowMillis + cooldownMillis))

internal fun isSelfRemoteEntryEnabled(
    item: CloudMemberProduct,
    cooldowns: Map<Int, CloudSelfRemoteState>,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean = selfRemoteCooldownUntil(item, cooldowns) <= nowMillis

internal fun selfRemoteCooldownUntil(
    item: CloudMemberProduct,
    cooldowns: Map<Int, CloudSelfRemoteState>,
): Long {
    // Without an id there is no cooldown key, so the entry stays disabled.
    val productId = item.id ?: return Long.MAX_VALUE
    val storedCooldown = cooldowns[productId]?.cooldownUntilMillis ?: 0L
    val newProductCooldown = selfNewProductCooldownUntil(item)
    return maxOf(storedCooldown, newProductCooldown)
}

/**
 * Self products stay locked for 240 s after opening, so a product opened at t unlocks at t +
 * 240000.
 */
internal fun selfNewProductCooldownUntil(item: CloudMemberProduct): Long {
    val isSelfProduct = item.isYdCloudSelf || item.isTyCloudSelf
    if (!isSelfProduct) return 0L
    val openTime = selfOpenTimeMillis(item) ?: return 0L
    return openTime + SelfNewProductCooldownMillis
}

/**
 * Keeps only running cooldowns. An end equal to now counts as expired, matching the <= check in
 * isSelfRemoteEntryEnabled.
 */
internal fun pruneSelfRemoteCooldowns(
    cooldowns: Map<Int, CloudSelfRemoteState>,
    nowMillis: Long = System.currentTimeMillis(),
): Map<Int, CloudSelfRemoteState> =
    cooldowns.filterValues { it.cooldownUntilMillis > nowMillis }

private fun selfOpenTimeMillis(item: CloudMemberProduct): Long? {
    val ydInfo = item.ydInfo.orEmpty()
    val candidates = listOf(
        item.startTime,
        item.startTimeText,
        ydInfo.stringValue("start_time"),
        ydInfo.stringValue("start_time_text"),
        ydInfo.stringValue("open_time"),
        ydInfo.stringValue("open_time_text"),
        item.tyCloudInfo?.createTime,
        item.createTime,
        item.createTimeText,
        ydInfo.stringValue("create_time"),
        ydInfo.stringValue("create_time_text"),
        item.createdAt,
    )
    // The first candidate that parses wins, so start and open times take precedence over create
    // times.
    return candidates.firstNotNullOfOrNull { parseCloudTimestampMillis(it) }
}

/**
 * Accepts epoch seconds, epoch milliseconds or "yyyy-MM-dd HH:mm[:ss]" text, and returns null for
 * anything else.
 */
internal fun parseCloudTimestampMillis(value: String?): Long? {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) return null
    // Digits only: 1700000000 in seconds becomes 1700000000000 ms, while 13-digit values pass
    // through unchanged.
    if (raw.matches(Regex("^\\d+$"))) {
        val numeric = raw.toLongOrNull() ?: return null
        // 小于 13 位的数值视为秒级时间戳
        return if (numeric < 1_000_000_000_000L) numeric * 1_000L else numeric
    }

    val normalized = raw
        .replace("/", "-")
        .replace('T', ' ')
    // Slashes and a 'T' separator are normalized first, and anything after the time, such as a
    // zone suffix, is ignored.
    val match = Regex("^(\\d{4}-\\d{1,2}-\\d{1,2})[ ]+(\\d{1,2}:\\d{2}(?::\\d{2})?)").find(normalized)
        ?: return null
    val datePart = match.groupValues[1]
    // A two-digit hour with minutes only gets ":00" appended so it fits the parse pattern.
    val timePart = match.groupValues[2].let { time ->
        if (time.length == 5) "$time:00" else time
    }
    // The text is read in the device's default time zone. Non-lenient parsing rejects out-of-range
    // fields, and any failure yields null.
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply {
            isLenient = false
        }.parse("$datePart $timePart")?.time
    }.getOrNull()
}
