package com.solmelia.app.ui.util

import com.solmelia.app.data.remote.dto.TyCloudInfo
import com.solmelia.app.data.remote.dto.YdPhoneInfo
import com.solmelia.app.data.remote.dto.booleanFromAny
import com.solmelia.app.data.remote.dto.stringValue
import com.solmelia.app.ui.cloud.CloudDetailRow
import com.solmelia.app.ui.cloud.formatCloudDate
import com.solmelia.app.ui.cloud.maskCloudId

private const val TY_CLOUD_FETCHING = "正在获取中"

/**
 * True only for a non-null product whose openType is "api" in any letter case and whose trimmed
 * apiChannel is exactly "yd_phone"; a null apiChannel never matches. Example: openType "API" with
 * apiChannel " yd_phone " gives true.
 */
fun isYdPhoneProduct(product: com.solmelia.app.data.remote.dto.MallProduct?): Boolean =
    product != null && product.openType.equals("api", ignoreCase = true) &&
        product.apiChannel?.trim() == "yd_phone"

/**
 * Applies the same openType and apiChannel test as the MallProduct overload, to a member item that
 * cannot be null here.
 */
fun isYdPhoneProduct(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): Boolean =
    item.openType.equals("api", ignoreCase = true) &&
        item.apiChannel?.trim() == "yd_phone"

/**
 * Uses the same openType rule as isYdPhoneProduct, but the channel must be exactly "yd_cloud", so
 * "yd_cloud_self" does not match here.
 */
fun isYdCloudProduct(product: com.solmelia.app.data.remote.dto.MallProduct?): Boolean =
    product != null && product.openType.equals("api", ignoreCase = true) &&
        product.apiChannel?.trim() == "yd_cloud"

fun isYdCloudSelfProduct(product: com.solmelia.app.data.remote.dto.MallProduct?): Boolean =
    product != null && product.openType.equals("api", ignoreCase = true) &&
        product.apiChannel?.trim() == "yd_cloud_self"

/**
 * Unlike the MallProduct overload, this reads the item's own isYdCloudSelf flag instead of
 * checking openType and apiChannel.
 */
fun isYdCloudSelfProduct(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): Boolean =
    item.isYdCloudSelf

fun isYdCloudFamily(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): Boolean =
    item.isYdCloudFamily

/**
 * Matches an api product on channel "ty_cloud" or "ty_cloud_self", or any product that carries
 * tyOptions whatever its openType; a null product gives false.
 */
fun isTyCloudProduct(product: com.solmelia.app.data.remote.dto.MallProduct?): Boolean =
    product?.let {
        (it.openType.equals("api", ignoreCase = true) && it.apiChannel?.trim() in setOf("ty_cloud", "ty_cloud_self")) ||
            it.tyOptions != null
    } ?: false

fun isTyCloudProduct(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): Boolean =
    item.isTyCloudFamily

fun isTyCloudSelfProduct(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): Boolean =
    item.isTyCloudSelf

/**
 * Gives the trimmed productSource, or an empty string when the product or its source is null.
 */
fun getProductSource(product: com.solmelia.app.data.remote.dto.MallProduct?): String =
    product?.productSource?.trim().orEmpty()

/**
 * Checks run in order and the first hit returns true: source "yd", a source in
 * CMCC_MANUAL_SOURCES, an api product on a yd_cloud channel, then a non-empty ydOptions zone list.
 */
fun isMobileCloudRelatedProduct(product: com.solmelia.app.data.remote.dto.MallProduct?): Boolean {
    product ?: return false
    val source = getProductSource(product)
    if (source == "yd") return true
    if (source in CMCC_MANUAL_SOURCES) return true
    val openType = product.openType.orEmpty().lowercase()
    // openType is lowercased but apiChannel is only trimmed, so the channel comparison stays
    // case-sensitive.
    val apiChannel = product.apiChannel.orEmpty().trim()
    if (openType == "api" && apiChannel in setOf("yd_cloud", "yd_cloud_self")) return true
    if (product.ydOptions?.zoneCodes?.isNotEmpty() == true) return true
    return false
}

/**
 * TY products take precedence, and their tyOptions regions become MallZone entries even when
 * ydOptions zones also exist; every other product gets its ydOptions zones or an empty list.
 */
fun mallOrderRegions(product: com.solmelia.app.data.remote.dto.MallProduct?): List<com.solmelia.app.data.remote.dto.MallZone> {
    product ?: return emptyList()
    if (isTyCloudProduct(product)) {
        return product.tyOptions?.regionIds.orEmpty().map { region ->
            com.solmelia.app.data.remote.dto.MallZone(
                code = region.resolvedCode,
                name = formatTyRegionDisplayName(region),
                imageCodes = region.images,
            )
        }
    }
    return product.ydOptions?.zoneCodes.orEmpty()
}

/**
 * A null region, or one with no displayName, falls back to a fixed default label.
 */
fun formatTyRegionDisplayName(region: com.solmelia.app.data.remote.dto.MallTyRegion?): String =
    region?.displayName ?: "资源池"

/**
 * Returns the info only for items that pass isTyCloudProduct, so non-TY items yield null even when
 * tyCloudInfo is set.
 */
fun getTyCloudInfo(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): TyCloudInfo? {
    if (!isTyCloudProduct(item)) return null
    return item.tyCloudInfo
}

/**
 * Returns the trimmed nickname, or "" when it is blank or equals the trimmed product name
 * (productName, else name). Example: nickname " Office " with productName "Office" yields "".
 */
fun getTyCloudSelfAlias(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): String {
    val alias = getTyCloudInfo(item)?.nickname?.trim().orEmpty()
    if (alias.isBlank()) return ""
    val productName = (item.productName ?: item.name).orEmpty().trim()
    if (productName.isNotBlank() && alias == productName) return ""
    return alias
}

/**
 * Trims the value and replaces null, empty or whitespace-only input with the fetching placeholder.
 */
private fun tyCloudFieldOrFetching(value: String?): String =
    value?.trim().orEmpty().ifBlank { TY_CLOUD_FETCHING }

/**
 * Rows are appended in a fixed display order. Cloud ID and operating system always appear, and so
 * does desktop name for non-self items, using the placeholder when data is missing. Other rows
 * appear only when their value is non-blank. Non-TY items get an empty list.
 */
fun buildTyCloudDetailRows(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): List<CloudDetailRow> {
    if (!isTyCloudProduct(item)) return emptyList()
    val info = getTyCloudInfo(item)
    val rows = mutableListOf<CloudDetailRow>()

    info?.orderNo?.trim()?.takeIf { it.isNotBlank() }?.let {
        rows.add(CloudDetailRow("上游订单号", it))
    }
    // desktopName is read first so that the nickname row can be skipped when it only repeats the
    // desktop name.
    val desktopName = info?.desktopName?.trim().orEmpty()
    val alias = info?.nickname?.trim().orEmpty()

    // 自有资源池不显示桌面名称
    if (!item.isTyCloudSelf) {
        rows.add(CloudDetailRow("桌面名称", tyCloudFieldOrFetching(desktopName)))
    }
    if (alias.isNotBlank() && alias != desktopName) {
        rows.add(CloudDetailRow("昵称", alias, null, false, true))
    }
    // formatTyCloudSpec returns "" when both cpu and memory are blank, and the configuration row
    // is then dropped.
    formatTyCloudSpec(info?.cpu, info?.memory).takeIf { it.isNotBlank() }?.let {
        rows.add(CloudDetailRow("配置", it))
    }
    displayTyDataDisk(info, item)?.let {
        rows.add(CloudDetailRow("数据盘", it))
    }
    val cloudId = info?.desktopOid?.trim().orEmpty()
    if (cloudId.isNotBlank()) {
        // The masked ID is what is shown, and fullValue keeps the full ID for copying.
        rows.add(CloudDetailRow("云电脑 ID", maskCloudId(cloudId), fullValue = cloudId, copyable = true))
    } else {
        rows.add(CloudDetailRow("云电脑 ID", TY_CLOUD_FETCHING))
    }
    // osName wins over osType, and when both are blank the placeholder is shown.
    val os = info?.osName?.trim()?.takeIf { it.isNotBlank() }
        ?: info?.osType?.trim()?.takeIf { it.isNotBlank() }
    rows.add(CloudDetailRow("操作系统", tyCloudFieldOrFetching(os)))
    info?.vpcName?.trim()?.takeIf { it.isNotBlank() }?.let {
        rows.add(CloudDetailRow("VPC", it, null, false, true))
    }
    info?.userName?.trim()?.takeIf { it.isNotBlank() }?.let {
        rows.add(CloudDetailRow("用户名", it, null, false, true))
    }
    info?.createTime?.trim()?.takeIf { it.isNotBlank() }?.let {
        rows.add(CloudDetailRow("创建时间", formatCloudDate(it), null, false, true))
    }
    // The status text is computed for every item but added only for self-owned TY items.
    val tyStatus = tySelfStatusText(info)
    if (tyStatus != null && item.isTyCloudSelf) {
        rows.add(CloudDetailRow("运行状态", tyStatus))
    }
    return rows
}

fun isTyCloudSyncing(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): Boolean {
    // Only TY items whose statusKey is in TY_CLOUD_LIVE_STATUSES can be syncing; for those,
    // missing info counts as still syncing.
    if (!isTyCloudProduct(item) || item.statusKey !in TY_CLOUD_LIVE_STATUSES) return false
    val info = getTyCloudInfo(item) ?: return true
    // For non-self items an explicit desktopSynced false decides it. For self items only the
    // "opening" status counts, and then any desktopSynced other than true, null included, means
    // syncing.
    if (!item.isTyCloudSelf && info.desktopSynced == false) return true
    if (item.isTyCloudSelf) {
        return item.statusKey == "opening" && info.desktopSynced != true
    }
    // Otherwise a non-self item is still syncing while its desktop name or desktop ID is blank, or
    // both OS fields are. Example: name and ID set, osName blank and osType "linux" gives false.
    return info.desktopName?.trim().orEmpty().isBlank() ||
        info.desktopOid?.trim().orEmpty().isBlank() ||
        (info.osName?.trim().orEmpty().isBlank() && info.osType?.trim().orEmpty().isBlank())
}

fun isYdPhoneSyncing(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): Boolean {
    if (!isYdPhoneProduct(item) || item.statusKey != "opening") return false
    // isBlank() != false is true both for a blank phoneId and for null, which arises when
    // ydPhoneInfo or phoneId is missing.
    return item.ydPhoneInfo?.phoneId?.isBlank() != false
}

fun ydSelfStatusKey(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): String {
    if (!item.isYdCloudSelf) return ""
    val info = item.ydInfo.orEmpty()
    // Takes the first of "machine_status", "status" and "cloud_status" for which stringValue
    // returns non-null. Non-self items get "".
    return (info.stringValue("machine_status") ?: info.stringValue("status") ?: info.stringValue("cloud_status").orEmpty()).trim()
}

fun ydSelfStatusText(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): String? {
    if (!item.isYdCloudSelf) return null
    val info = item.ydInfo.orEmpty()
    // Server-supplied text keys win. Otherwise the key is mapped through selfStatusLabel, and an
    // unmapped key yields null instead of the unknown label.
    info.stringValue("machine_status_text")?.let { return it }
    info.stringValue("status_text")?.let { return it }
    val mapped = selfStatusLabel(ydSelfStatusKey(item))
    return mapped.takeIf { it != "未知" }
}

/**
 * A non-null cloudStatus is used even when blank; status is read only when cloudStatus is null.
 */
fun tySelfStatusKey(info: TyCloudInfo?): String =
    (info?.cloudStatus ?: info?.status).orEmpty().trim()

fun tySelfStatusText(info: TyCloudInfo?): String? {
    // Uses the same fallback order as ydSelfStatusText, but blank text fields are skipped
    // explicitly.
    info?.cloudStatusText?.takeIf { it.isNotBlank() }?.let { return it }
    info?.statusText?.takeIf { it.isNotBlank() }?.let { return it }
    val mapped = selfStatusLabel(tySelfStatusKey(info))
    return mapped.takeIf { it != "未知" }
}

/**
 * Matching uses the trimmed, lowercased key, so " Running " maps like "running". Null, empty and
 * unlisted keys give the unknown label, which the status-text callers filter out.
 */
fun selfStatusLabel(status: String?): String = when (status.orEmpty().trim().lowercase()) {
    "starting" -> "启动中"
    "running", "active", "started" -> "运行中"
    "stopping" -> "关机中"
    "stopped", "shutoff", "shutdown" -> "已关机"
    "rebooting", "reboot" -> "重启中"
    "rebuilding", "rebuild" -> "重置中"
    "creating", "build" -> "创建中"
    "pending", "processing" -> "处理中"
    "failed", "error", "exception", "unhealthy" -> "异常"
    else -> "未知"
}

fun isSelfStatusTransient(status: String?): Boolean =
    status.orEmpty().trim().lowercase() in SELF_TRANSIENT_STATUSES

/**
 * Busy while this item's own operation is being submitted (submittingId equals its id) or while
 * its status key is transient. Non-self items and items without an id are never busy.
 */
fun isYdSelfOpBusy(
    item: com.solmelia.app.data.remote.dto.CloudMemberProduct,
    submittingId: Int?
): Boolean {
    if (!item.isYdCloudSelf || item.id == null) return false
    if (submittingId == item.id) return true
    return isSelfStatusTransient(ydSelfStatusKey(item))
}

/**
 * Same rule as isYdSelfOpBusy, but the status key comes from tyCloudInfo through tySelfStatusKey.
 */
fun isTySelfOpBusy(
    item: com.solmelia.app.data.remote.dto.CloudMemberProduct,
    submittingId: Int?
): Boolean {
    if (!item.isTyCloudSelf || item.id == null) return false
    if (submittingId == item.id) return true
    return isSelfStatusTransient(tySelfStatusKey(item.tyCloudInfo))
}

/**
 * Adds the core suffix to cpu and "G" to memory unless already present (the G check ignores case),
 * then joins them with a space. Example: cpu "4" and memory "8g" yield "4核 8g".
 */
private fun formatTyCloudSpec(cpu: String?, memory: String?): String {
    val c = cpu?.trim()?.takeIf { it.isNotBlank() }?.let { if (it.endsWith("核")) it else "${it}核" }.orEmpty()
    val m = memory?.trim()?.takeIf { it.isNotBlank() }?.let { if (it.endsWith("G", true)) it else "${it}G" }.orEmpty()
    return when {
        c.isBlank() && m.isBlank() -> ""
        c.isBlank() -> m
        m.isBlank() -> c
        else -> "$c $m"
    }
}

/** 数据盘文本；容量不大于 0 时显示 - */
private fun displayTyDataDisk(info: TyCloudInfo?, item: com.solmelia.app.data.remote.dto.CloudMemberProduct): String? {
    // Text fields win, info first and then item. The numeric capacity is read from info, then
    // item.dataDiskGb, then item.extraDataDiskGb.
    info?.dataDiskText?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    item.dataDiskText?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    val gb = info?.dataDiskGb ?: item.dataDiskGb ?: item.extraDataDiskGb
    // A missing or non-numeric capacity yields null, so the caller omits the row.
    val n = gb?.toDoubleOrNull() ?: return null
    // The negated comparison also catches NaN, so zero, negative values and NaN all show "-".
    if (!(n > 0.0)) return "-"
    // Whole numbers drop the decimal part: "40.0" gives "40 GB", while "40.5" stays "40.5 GB".
    val label = if (n % 1.0 == 0.0) n.toInt().toString() else n.toString()
    return "$label GB"
}

fun canTyCloudAddDisk(item: com.solmelia.app.data.remote.dto.CloudMemberProduct): Boolean {
    if (!isTyCloudProduct(item)) return false
    // Adding a disk is allowed when booleanFromAny reads true from either the item-level flag or
    // the info flag.
    return booleanFromAny(item.canAddDiskFlag) == true || booleanFromAny(item.tyCloudInfo?.canAddDisk) == true
}

fun buildYdPhoneDetailRows(info: YdPhoneInfo?): List<CloudDetailRow> {
    info ?: return emptyList()
    val fps = info.fps?.trim().orEmpty()
    // resolutionText wins, and the raw resolution is used only when it is non-blank and not "0".
    val resolution = info.resolutionText?.trim()?.takeIf { it.isNotBlank() }
        ?: info.resolution?.trim()?.takeIf { it.isNotBlank() && it != "0" }

    return buildList {
        info.orderNo?.takeIf { it.isNotBlank() }?.let {
            add(CloudDetailRow("订单编号", it))
        }
        info.phoneId?.takeIf { it.isNotBlank() }?.let {
            add(CloudDetailRow("云手机 ID", it))
        }
        info.osName?.takeIf { it.isNotBlank() }?.let {
            add(CloudDetailRow("系统", it, null, false, true))
        }
        info.ipv4?.takeIf { it.isNotBlank() }?.let {
            add(CloudDetailRow("IP 地址", it, null, false, true))
        }
        if (fps.isNotBlank()) add(CloudDetailRow("帧率", "$fps fps", null, false, true))
        resolution?.let { add(CloudDetailRow("分辨率", it, null, false, true)) }
    }
}


/**
 * yd phone products are capped at 50 per order, and every other product, null included, at 99.
 */
fun maxOrderQuantity(product: com.solmelia.app.data.remote.dto.MallProduct?): Int =
    if (isYdPhoneProduct(product)) 50 else 99

/**
 * Input is trimmed before matching, so surrounding spaces are accepted; the rest must be 6 to 24
 * ASCII letters or digits.
 */
fun isValidCtccAccount(value: String): Boolean = CTCC_ACCOUNT_REGEX.matches(value.trim())

fun isCtccProfileComplete(account: String?, email: String?): Boolean =
    isValidCtccAccount(account.orEmpty()) && isValidEmail(email.orEmpty())

private val CMCC_MANUAL_SOURCES = setOf("cmcc_gpu", "cmcc_hgpu", "cmcc_ent")
private val CTCC_ACCOUNT_REGEX = Regex("^[A-Za-z0-9]{6,24}$")
/**
 * statusKey values for which the TY sync check applies at all.
 */
private val TY_CLOUD_LIVE_STATUSES = setOf("active", "opening", "pending", "running", "expiring")
/**
 * In-progress states only; running, stopped and failed keys are absent, so those items are not
 * busy.
 */
private val SELF_TRANSIENT_STATUSES = setOf(
    "starting", "stopping", "rebooting", "reboot", "rebuilding", "rebuild",
    "creating", "build", "pending", "processing"
)
