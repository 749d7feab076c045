/*
 * Turns a CloudMemberProduct into what a cloud product card displays: masked IDs, normalized
 * dates, status labels and badge styles, up to four spec chips, detail rows and the set of action
 * buttons. collectProductDetailRows builds every detail row once, in a fixed order. cloudCardRows
 * keeps the rows not flagged more for the card itself. cloudMoreInfoRows offers the rest, minus
 * the name and expiry rows, the self run-status row and the region row the card shows separately.
 * The button predicates share hasAnyStatus, and the family flags (Yd cloud family, Yd self, Ty
 * cloud, Yd phone) pick which branch applies.
 */
package com.solmelia.app.ui.cloud

import androidx.compose.ui.graphics.Color
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudYdLabels
import com.solmelia.app.data.remote.dto.booleanValue
import com.solmelia.app.data.remote.dto.stringValue
import com.solmelia.app.data.remote.dto.thirdFieldsList
import com.solmelia.app.data.remote.dto.thirdFieldsMap
import com.solmelia.app.ui.util.buildTyCloudDetailRows
import com.solmelia.app.ui.util.buildYdPhoneDetailRows
import com.solmelia.app.ui.util.canTyCloudAddDisk
import com.solmelia.app.ui.util.getTyCloudSelfAlias
import com.solmelia.app.ui.util.isSelfStatusTransient
import com.solmelia.app.ui.util.isTyCloudProduct
import com.solmelia.app.ui.util.isTyCloudSyncing
import com.solmelia.app.ui.util.isYdPhoneSyncing
import com.solmelia.app.ui.util.tySelfStatusKey
import com.solmelia.app.ui.util.ydSelfStatusKey
import com.solmelia.app.ui.util.ydSelfStatusText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows only the last four characters behind a fixed prefix, so "ABC123456" becomes "****3456".
 * Values of four characters or fewer are shown whole, and blank or null values become "-".
 */
fun maskCloudId(value: String?): String {
    val text = value?.trim().orEmpty()
    if (text.isBlank()) return "-"
    if (text.length <= 4) return text
    return "****${text.takeLast(4)}"
}

/**
 * Gives a date-only string. A pure-digit value is read as an epoch timestamp. Any other text is
 * cut at the first 'T' or space and its slashes are turned into dashes, so "yyyy/MM/dd HH:mm"
 * yields "yyyy-MM-dd".
 */
fun formatCloudDate(value: String?): String {
    val text = value?.trim().orEmpty()
    if (text.isBlank()) return "-"
    if (Regex("^\\d+$").matches(text)) {
        val timestamp = text.toLongOrNull()
        if (timestamp != null) {
            // Numbers below 1e12 are treated as seconds, larger ones as milliseconds.
            val millis = if (timestamp < 1_000_000_000_000L) timestamp * 1000L else timestamp
            return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(millis))
        }
    }
    // split always returns at least one element, so the elvis fallback to the raw text is never
    // taken here.
    return text.split('T', ' ').firstOrNull()?.replace("/", "-") ?: text
}

/**
 * Like formatCloudDate, but always aims for a full "date time:seconds" string. Text that does not
 * start with a four-digit year followed by a month and a day is returned unchanged.
 */
fun formatCloudDateTimeFull(value: String?): String {
    val text = value?.trim().orEmpty()
    if (text.isBlank()) return "-"
    if (Regex("^\\d+$").matches(text)) {
        val timestamp = text.toLongOrNull()
        if (timestamp != null) {
            // Same seconds-versus-milliseconds rule as formatCloudDate: a 10-digit value is
            // multiplied by 1000, and a 13-digit value is used as is.
            val millis = if (timestamp < 1_000_000_000_000L) timestamp * 1000L else timestamp
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(millis))
        }
    }
    val normalized = text.replace("/", "-")
    // Only the leading date and optional time are captured, and anything after them (zone,
    // fraction) is dropped. Single-digit months, days and hours are kept as written, not
    // zero-padded.
    val match = Regex("^(\\d{4}-\\d{1,2}-\\d{1,2})(?:[ T](\\d{1,2}:\\d{2}(?::\\d{2})?))?").find(normalized)
    if (match != null) {
        val datePart = match.groupValues[1]
        val timePart = match.groupValues.getOrNull(2).orEmpty()
        if (timePart.isBlank()) return "$datePart 00:00:00"
        // A time without seconds (H:mm or HH:mm) gets ":00" appended. A missing time becomes midnight.
        return if (timePart.count { it == ':' } == 1) "$datePart $timePart:00" else "$datePart $timePart"
    }
    return text
}

/**
 * Known status keys map to fixed labels. For any other key, the server's statusText is used, then
 * the raw key, then "—", so the result is never blank.
 */
fun statusLabel(item: CloudMemberProduct): String {
    return when (item.statusKey) {
        "running" -> "运行中"
        "active" -> "使用中"
        "expiring" -> "即将到期"
        "expired" -> "已过期"
        "opening" -> "开通中"
        "pending" -> "待受理"
        "exception" -> "异常"
        "allocated" -> "已分配"
        "deleted" -> "已删除"
        else -> item.statusText?.takeIf { it.isNotBlank() } ?: item.statusKey?.takeIf { it.isNotBlank() } ?: "—"
    }
}

fun isYdCloudProduct(item: CloudMemberProduct): Boolean = item.isYdCloudFamily

/**
 * Products outside the Yd cloud family always show a badge. Inside it, the badge is hidden
 * whenever the label works out to "已分配". That happens for key "allocated", or for an unknown key
 * whose statusText is exactly that text.
 */
fun showStatusBadge(item: CloudMemberProduct): Boolean {
    if (!item.isYdCloudFamily) return true
    return statusLabel(item) != "已分配"
}

/**
 * Each spec takes the first non-null source in a fixed order: values parsed from the product name
 * win, then the item's own fields, then ydInfo keys, then tyCloudInfo. A source that formats to
 * blank drops that metric entirely.
 */
fun cloudSpecMetrics(item: CloudMemberProduct): List<CloudSpecMetric> {
    val specText = productSpecName(item)
    val parsed = parseSpecsFromName(specText)
    val tyCloud = item.tyCloudInfo
    val ydCloud = item.ydInfo.orEmpty()
    val metrics = mutableListOf<CloudSpecMetric>()

    specItem("cpu", "CPU", parsed["cpu"] ?: item.cpu ?: ydCloud.stringValue("cpu") ?: ydCloud.stringValue("cpu_cores") ?: tyCloud?.cpu)?.let {
        metrics.add(it)
    }
    specItem("ram", "内存", parsed["ram"] ?: item.ram ?: item.memory ?: ydCloud.stringValue("ram") ?: ydCloud.stringValue("memory") ?: tyCloud?.memory)?.let {
        metrics.add(it)
    }
    specItem("sys_disk", "系统盘", parsed["sys_disk"] ?: item.sysDisk ?: ydCloud.stringValue("sys_disk") ?: ydCloud.stringValue("disk") ?: item.disk)?.let {
        metrics.add(it)
    }
    // The data disk chip exists only for the Yd family and Ty cloud. A missing disk, or the "-"
    // that displayDataDisk returns, is shown as "0" and formats to "0G".
    if (item.isYdCloudFamily || isTyCloudProduct(item)) {
        val dataDiskSpec = displayDataDisk(item).takeIf { it.isNotBlank() && it != "-" }
        specItem("data_disk", "数据盘", dataDiskSpec ?: "0")?.let {
            metrics.add(it)
        }
    }
    // At most four metrics are ever added, so take(4) caps the list at that length.
    return metrics.take(4)
}

/**
 * Concatenates every non-null name and spec field with spaces. parseSpecsFromName then strips all
 * whitespace from the result, so a pattern may match across two adjacent fields.
 */
private fun productSpecName(item: CloudMemberProduct): String = listOf(
    item.productName,
    item.product?.displayName,
    item.name,
    item.resolvedSpecs,
    item.specs,
    item.specName,
).filterNotNull().joinToString(" ")

private fun specItem(key: String, label: String, value: String?): CloudSpecMetric? {
    val cleaned = formatSpecDisplayValue(key, value)
    return cleaned.takeIf { it.isNotBlank() }?.let { CloudSpecMetric(key, label, it) }
}

/**
 * For cpu, a bare number gains the 核 suffix, so "4" becomes "4核" and "2.5" becomes "2.5核". Text
 * that already contains 核, or that is not a number, passes through unchanged.
 */
private fun formatSpecDisplayValue(key: String, value: String?): String {
    val text = value?.trim().orEmpty()
    if (text.isBlank()) return ""
    return if (key == "cpu") {
        if (text.contains("核")) text else text.toDoubleOrNull()?.let { "${formatSpecNumber(it)}核" } ?: text
    } else {
        formatCapacitySpec(text)
    }
}

/**
 * Text already carrying a G unit, or the 盘 character, is kept, with a trailing "GB" shortened to
 * "G" ("100GB" becomes "100G"). A bare number gains "G" ("40" becomes "40G"). Anything else is
 * left as is.
 */
private fun formatCapacitySpec(value: String): String {
    val text = value.trim()
    if (text.contains("G", ignoreCase = true) || text.contains("盘")) {
        return text.replace(Regex("GB$", RegexOption.IGNORE_CASE), "G")
    }
    return text.toDoubleOrNull()?.let { "${formatSpecNumber(it)}G" } ?: text
}

private fun formatSpecNumber(value: Double): String {
    // Whole numbers drop the ".0" that Double.toString would add, so 8.0 prints as "8".
    return if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
}

/**
 * Patterns are tried from most to least specific, and the first match wins. The three-value forms
 * come first so a trailing system-disk size is not lost. "[^\d]*" lets any non-digit separator sit
 * between the numbers. For example, "4核8G100G" yields cpu "4核", ram "8G" and sys_disk "100G".
 */
private fun parseSpecsFromName(text: String): Map<String, String> {
    val source = text.trim().replace(Regex("\\s+"), "")
    if (source.isBlank()) return emptyMap()

    val chinese3 = Regex("""(\d+)\s*核[^\d]*(\d+)\s*[Gg][^\d]*(\d+)\s*[Gg]""").find(source)
    if (chinese3 != null) {
        return linkedMapOf(
            "cpu" to "${chinese3.groupValues[1]}核",
            "ram" to "${chinese3.groupValues[2]}G",
            "sys_disk" to "${chinese3.groupValues[3]}G",
        )
    }
    val chinese2 = Regex("""(\d+)\s*核[^\d]*(\d+)\s*[Gg]""").find(source)
    if (chinese2 != null) {
        return linkedMapOf(
            "cpu" to "${chinese2.groupValues[1]}核",
            "ram" to "${chinese2.groupValues[2]}G",
        )
    }
    // The English forms are case-insensitive, so "2c4g50g" and "2C4G50G" both yield 2核, 4G and
    // 50G.
    val english3 = Regex("""(?i)(\d+)\s*C[^\d]*(\d+)\s*G[^\d]*(\d+)\s*G""").find(source)
    if (english3 != null) {
        return linkedMapOf(
            "cpu" to "${english3.groupValues[1]}核",
            "ram" to "${english3.groupValues[2]}G",
            "sys_disk" to "${english3.groupValues[3]}G",
        )
    }
    val english2 = Regex("""(?i)(\d+)\s*C[^\d]*(\d+)\s*G""").find(source)
    if (english2 != null) {
        return linkedMapOf(
            "cpu" to "${english2.groupValues[1]}核",
            "ram" to "${english2.groupValues[2]}G",
        )
    }
    return emptyMap()
}

/**
 * Leaves out the name row when it only repeats item.resolvedName, which the card already uses as
 * its title text.
 */
fun cloudCardMetaRows(item: CloudMemberProduct, labels: CloudYdLabels?): List<CloudDetailRow> {
    return cloudCardRows(item, labels).filterNot { row ->
        row.label == "云电脑名称" && row.value == item.resolvedName
    }
}

/**
 * Groups status keys into four badge color pairs. Any key not listed, including null, uses the
 * last, neutral pair.
 */
fun statusBadgeStyle(item: CloudMemberProduct): CloudStatusBadgeStyle = when (item.statusKey) {
    "running", "active" -> CloudStatusBadgeStyle(Color(0xFFE8F5E9), Color(0xFF43A047))
    "expiring", "opening", "pending", "allocated" -> CloudStatusBadgeStyle(Color(0xFFE3F2FD), Color(0xFF1976D2))
    "exception" -> CloudStatusBadgeStyle(Color(0xFFFFEBEE), Color(0xFFE53935))
    else -> CloudStatusBadgeStyle(Color(0xFFE4E8EF), Color(0xFF7B8494))
}

/**
 * The bar is shown if any single button would show, or if there is anything for the more-info
 * view. Renew is checked here with its flag left at the default true.
 */
fun showProductActionBar(item: CloudMemberProduct, labels: CloudYdLabels?): Boolean {
    return showRemoteButton(item) ||
        showAllocateButton(item) ||
        showRenewButton(item) ||
        showRenameButton(item) ||
        showDataDiskButton(item) ||
        showSelfRebuildButton(item) ||
        showSelfRebootButton(item) ||
        hasMoreInfo(item, labels)
}

/**
 * The three status fields are compared trimmed and lowercased, so "Active" in any one of them is
 * enough.
 */
fun showRenewButton(item: CloudMemberProduct, renewEnabled: Boolean = true): Boolean {
    if (!renewEnabled) return false
    return hasAnyStatus(item, setOf("active", "expiring", "expired"))
}

/**
 * Ty cloud needs an id, a desktopOid and an active or expiring status. The Yd family needs a
 * machine ID and also allows expired items. Every other product is never renamable.
 */
fun showRenameButton(item: CloudMemberProduct): Boolean {
    if (isTyCloudProduct(item)) {
        return item.id != null && !item.tyCloudInfo?.desktopOid.isNullOrBlank() &&
            hasAnyStatus(item, setOf("active", "expiring"))
    }
    if (!item.isYdCloudFamily) return false
    if (item.resolvedMachineId.isNullOrBlank()) return false
    return hasAnyStatus(item, setOf("active", "expiring", "expired"))
}

fun showRemoteButton(item: CloudMemberProduct): Boolean {
    if (!item.isYdCloudSelf && !item.isTyCloudSelf) return false
    if (item.id == null) return false
    return hasAnyStatus(item, setOf("active", "expiring"))
}

/**
 * Yd self products ignore addDiskEnabled and depend only on status. Plain Yd cloud needs the flag
 * and a strictly active status. Ty cloud additionally needs canTyCloudAddDisk.
 */
fun showDataDiskButton(item: CloudMemberProduct, addDiskEnabled: Boolean = true): Boolean {
    if (item.isYdCloudSelf) return hasAnyStatus(item, setOf("active", "expiring"))
    if (!addDiskEnabled) return false
    if (item.isYdCloud) return hasAnyStatus(item, setOf("active"))
    return isTyCloudProduct(item) && hasAnyStatus(item, setOf("active", "expiring")) &&
        canTyCloudAddDisk(item)
}

/**
 * A null id counts as 0, so only positive ids can preview a refund.
 */
fun canPreviewRefund(item: CloudMemberProduct): Boolean = (item.id ?: 0) > 0

/**
 * Null fields become "", which matches no allowed set. One matching field out of the three is
 * enough to pass.
 */
private fun hasAnyStatus(item: CloudMemberProduct, allowed: Set<String>): Boolean {
    val values = listOf(item.status, item.displayStatus, item.statusKey)
        .map { it?.trim()?.lowercase().orEmpty() }
    return values.any { it in allowed }
}

/**
 * Ty cloud is never allocatable. Yd phone checks statusKey alone, case-sensitively. For Yd cloud,
 * an explicit can_allocate in ydInfo, then item.canAllocate, overrides the allocation state.
 * Without either, only "none" or "failed" allow allocation.
 */
fun showAllocateButton(item: CloudMemberProduct): Boolean {
    if (isTyCloudProduct(item)) return false
    if (item.isYdPhone) {
        return item.statusKey in setOf("active", "expiring")
    }
    if (!item.isYdCloud) return false
    val canAllocate = item.ydInfo?.booleanValue("can_allocate") ?: item.canAllocate
    if (canAllocate != null) return canAllocate
    return allocStatus(item) in setOf("none", "failed")
}

fun isYdPhoneSyncingItem(item: CloudMemberProduct): Boolean = isYdPhoneSyncing(item)

fun isTyCloudSyncingItem(item: CloudMemberProduct): Boolean = isTyCloudSyncing(item)

/**
 * For Ty cloud, a non-blank self alias wins, then nickname, desktopName and resolvedName. Other
 * products prefer ydInfo's machine_name, then machineName, then resolvedName.
 */
fun cloudCardTitle(item: CloudMemberProduct): String? {
    if (isTyCloudProduct(item)) {
        return getTyCloudSelfAlias(item).ifBlank {
            item.tyCloudInfo?.nickname?.trim()?.takeIf { it.isNotBlank() }
                ?: item.tyCloudInfo?.desktopName?.trim()?.takeIf { it.isNotBlank() }
                ?: item.resolvedName
        }
    }
    return item.ydInfo?.stringValue("machine_name") ?: item.machineName ?: item.resolvedName
}

fun showSelfRebootButton(item: CloudMemberProduct): Boolean = supportsSelfActions(item)

fun showSelfRebuildButton(item: CloudMemberProduct): Boolean = supportsSelfActions(item)

/**
 * Reboot and rebuild share this rule: a self product with an id, in an active or expiring status.
 */
fun supportsSelfActions(item: CloudMemberProduct): Boolean {
    if (!item.isYdCloudSelf && !item.isTyCloudSelf) return false
    if (item.id == null) return false
    return hasAnyStatus(item, setOf("active", "expiring"))
}

/**
 * The item being submitted counts as busy at once, before its self status has had time to reach a
 * transient value.
 */
fun isSelfOpBusy(item: CloudMemberProduct, submittingId: Int?): Boolean {
    if (item.id != null && item.id == submittingId) return true
    return when {
        item.isYdCloudSelf -> isSelfStatusTransient(ydSelfStatusKey(item))
        item.isTyCloudSelf -> isSelfStatusTransient(tySelfStatusKey(item.tyCloudInfo))
        else -> false
    }
}

fun hasMoreInfo(item: CloudMemberProduct, labels: CloudYdLabels?): Boolean {
    return cloudMoreInfoRows(item, labels).isNotEmpty()
}

/**
 * Rows flagged more are kept off the card. If none remain, Ty cloud falls back to its full detail
 * rows, and everything else gets a single instance-id row.
 */
fun cloudCardRows(item: CloudMemberProduct, labels: CloudYdLabels?): List<CloudDetailRow> {
    val collected = collectProductDetailRows(item, labels)
    val visible = collected.filterNot { it.more }
    if (visible.isNotEmpty()) return visible
    return when {
        isTyCloudProduct(item) -> buildTyCloudDetailRows(item)
        else -> listOf(CloudDetailRow("实例", item.id?.toString() ?: "-"))
    }
}

fun cloudCardRegionRow(item: CloudMemberProduct, labels: CloudYdLabels?): CloudDetailRow? {
    // Only the first region-like row is checked. If its value is blank, "-" or the still-loading
    // text, no region row is returned, even when a later region row has a usable value.
    return cloudCardRows(item, labels).firstOrNull { row ->
        row.label in setOf("可用区", "资源池", "区域", "地域", "VPC")
    }?.takeIf { row ->
        row.value.isNotBlank() &&
            row.value != "-" &&
            row.value != "正在获取中"
    }
}

/**
 * Takes from every collected row, flagged more or not. It drops the name and expiry rows, the
 * run-status row for self products, Yd self's hidden ID and account rows, and the exact region row
 * the card already shows.
 */
fun cloudMoreInfoRows(item: CloudMemberProduct, labels: CloudYdLabels?): List<CloudDetailRow> {
    val regionRow = cloudCardRegionRow(item, labels)
    return collectProductDetailRows(item, labels).filter { row ->
        row.label != "云电脑名称" &&
            row.label != "到期时间" &&
            !((item.isYdCloudSelf || item.isTyCloudSelf) && row.label == "运行状态") &&
            !(item.isYdCloudSelf && row.label in YdCloudSelfHiddenMoreLabels) &&
            (regionRow == null || row.label != regionRow.label || row.value != regionRow.value)
    }
}

private val YdCloudSelfHiddenMoreLabels = setOf("订购资源ID", "云电脑ID", "分配账号")

/**
 * The order of the adds is the display order. Rows with more=true appear only in the more-info
 * view.
 */
fun collectProductDetailRows(item: CloudMemberProduct, labels: CloudYdLabels?): List<CloudDetailRow> {
    val rows = mutableListOf<CloudDetailRow>()
    val cloudPcName = displayCloudMachineName(item)
    if (cloudPcName != null) {
        rows.add(CloudDetailRow("云电脑名称", cloudPcName))
    }
    displayExceptionReason(item)?.let {
        rows.add(CloudDetailRow("异常原因", it))
    }
    if (item.isYdCloudFamily) {
        // Both ID rows display masked values but carry the full value in fullValue, for copying.
        item.resolvedInstanceCode?.let { rows.add(CloudDetailRow("订购资源ID", maskCloudId(it), fullValue = it, copyable = true)) }
        item.resolvedMachineId?.let { rows.add(CloudDetailRow("云电脑ID", maskCloudId(it), fullValue = it, copyable = true, more = true)) }
        displayZone(item, labels)?.let { rows.add(CloudDetailRow("可用区", it)) }
        displayOs(item, labels)?.let { rows.add(CloudDetailRow("操作系统", it, more = true)) }
        rows.add(CloudDetailRow("数据盘", displayDataDisk(item)))
        displayAllocStatus(item)?.let { rows.add(CloudDetailRow("分配状态", it, more = true)) }
        displayBoundUserName(item)?.let { rows.add(CloudDetailRow("分配账号", it, more = true)) }
        displayAllocError(item)?.let { rows.add(CloudDetailRow("分配失败原因", it)) }
        displayYdAccount(item)?.let { rows.add(CloudDetailRow("移动云账号", it)) }
        ydSelfStatusText(item)?.takeIf { item.isYdCloudSelf }?.let { rows.add(CloudDetailRow("运行状态", it)) }
    }
    if (isTyCloudProduct(item)) {
        rows.addAll(buildTyCloudDetailRows(item))
    }
    if (item.isYdPhone) {
        rows.addAll(buildYdPhoneDetailRows(item.ydPhoneInfo))
    }
    rows.addAll(thirdFieldDetailRows(item))
    displayMallOrderNo(item)?.let { rows.add(CloudDetailRow("商城订单号", it, more = true)) }
    displayOrderTime(item.order)?.let { rows.add(CloudDetailRow("下单时间", it, more = true)) }
    displayCreateTime(item)?.let { rows.add(CloudDetailRow("开通时间", it, more = true)) }
    (item.expireText)?.let { rows.add(CloudDetailRow("到期时间", formatCloudDateTimeFull(it), more = true)) }
    // Drops later rows whose label and value repeat an earlier row, such as a third-party field
    // that duplicates a built-in row.
    return rows.distinctBy { it.label + it.value }
}

private fun displayMallOrderNo(item: CloudMemberProduct): String? {
    val value = item.order?.stringValue("order_no") ?: item.orderNo
    return value?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Returns null when the machine name equals resolvedName, so a name already used elsewhere is not
 * repeated as a row.
 */
private fun displayCloudMachineName(item: CloudMemberProduct): String? {
    return (item.ydInfo?.stringValue("machine_name") ?: item.machineName)
        ?.takeIf { it.isNotBlank() && it != item.resolvedName }
}

/**
 * Applies only to the "exception" status. An explicit exceptionReason wins. Otherwise statusText
 * is used unless it is exactly "异常". Its leading "异常" and any colon, space or dash are stripped,
 * so "异常：磁盘故障" becomes "磁盘故障". If stripping leaves nothing, the unstripped text is returned.
 */
private fun displayExceptionReason(item: CloudMemberProduct): String? {
    if (item.statusKey != "exception") return null
    item.exceptionReason?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    val statusText = item.statusText?.trim().orEmpty().takeIf { it.isNotBlank() && it != "异常" } ?: return null
    return statusText.replace(Regex("^异常[：:\\s-]*"), "").trim().takeIf { it.isNotBlank() } ?: statusText
}

/**
 * A non-blank zone name wins. Otherwise the zone code is mapped through labels.zoneLabels, and an
 * unmapped code is shown raw.
 */
private fun displayZone(item: CloudMemberProduct, labels: CloudYdLabels?): String? {
    val info = item.ydInfo
    val zoneCode = info?.stringValue("zone_code") ?: item.zoneCode
    val zoneName = info?.stringValue("zone_name") ?: item.zoneName
    return zoneName?.takeIf { it.isNotBlank() } ?: zoneCode?.let { labels?.zoneLabels?.get(it) ?: it }
}

private fun displayOs(item: CloudMemberProduct, labels: CloudYdLabels?): String? {
    val info = item.ydInfo
    val imageCode = info?.stringValue("image_code")
    val imageName = info?.stringValue("image_name") ?: item.imageName
    return imageName?.takeIf { it.isNotBlank() } ?: imageCode?.let { labels?.imageLabels?.get(it) ?: it }
}

/**
 * Ty cloud checks its own disk text first, then the item's disk text, then its GB count. A "-"
 * from formatDiskGb also returns early. Otherwise the ydInfo text, the item text and the GB fields
 * follow, ending in "-".
 */
private fun displayDataDisk(item: CloudMemberProduct): String {
    if (isTyCloudProduct(item)) {
        item.tyCloudInfo?.dataDiskText?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        item.dataDiskText?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val dataDiskGb = item.tyCloudInfo?.dataDiskGb
        formatDiskGb(dataDiskGb)?.let { return it }
    }
    val info = item.ydInfo.orEmpty()
    info.stringValue("data_disk_text")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    item.dataDiskText?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    return formatDiskGb(info.stringValue("data_disk_gb") ?: info.stringValue("extra_data_disk_gb") ?: item.dataDiskGb ?: item.extraDataDiskGb)
        ?: "-"
}

/**
 * "50" becomes "50 GB" and "12.5" becomes "12.5 GB". Zero or negative numbers give "-".
 * Non-numeric or null input gives null, so the caller can try its next source.
 */
private fun formatDiskGb(value: String?): String? {
    val numeric = value?.toDoubleOrNull() ?: return null
    if (numeric > 0.0) {
        return if (numeric % 1.0 == 0.0) "${numeric.toInt()} GB" else "$numeric GB"
    }
    return "-"
}

/**
 * Normalized to trimmed lowercase, with "" when neither source is present. showAllocateButton,
 * displayAllocStatus and displayAllocError all compare against this value.
 */
private fun allocStatus(item: CloudMemberProduct): String =
    (item.ydInfo?.stringValue("alloc_status") ?: item.allocStatus)?.trim()?.lowercase().orEmpty()

private fun displayAllocStatus(item: CloudMemberProduct): String? {
    item.ydInfo?.stringValue("alloc_status_text")?.takeIf { it.isNotBlank() }?.let { return it }
    item.allocStatusText?.takeIf { it.isNotBlank() }?.let { return it }
    // Server-supplied status text takes priority over this mapping. An unrecognized code is shown
    // as the lowercased code itself.
    return when (allocStatus(item)) {
        "allocated" -> "已分配"
        "pending" -> "分配中"
        "failed" -> "分配失败"
        "none" -> "未分配"
        "unavailable" -> "不可分配"
        "" -> null
        else -> allocStatus(item)
    }
}

private fun displayBoundUserName(item: CloudMemberProduct): String? =
    item.ydInfo?.stringValue("bound_user_name")

private fun displayAllocError(item: CloudMemberProduct): String? {
    if (allocStatus(item) != "failed") return null
    return item.ydInfo?.stringValue("alloc_error")
}

private fun displayYdAccount(item: CloudMemberProduct): String? =
    item.ydInfo?.stringValue("yd_account") ?: item.ydInfo?.stringValue("account")

/**
 * Only manual products get third-party rows. A non-empty field list wins over the map. In the map,
 * null values and the literal text "null" both show as "—".
 */
private fun thirdFieldDetailRows(item: CloudMemberProduct): List<CloudDetailRow> {
    if (!item.isManual) return emptyList()
    val fields = item.thirdFieldsList()
    if (fields.isNotEmpty()) {
        return fields.map { field ->
            CloudDetailRow(
                label = field.stringValue("name") ?: "字段",
                value = field.stringValue("value") ?: "—",
            )
        }
    }
    val map = item.thirdFieldsMap() ?: return emptyList()
    return map.entries.map { (label, value) ->
        val text = value?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: "—"
        CloudDetailRow(label, text)
    }
}

/**
 * Preformatted text keys are tried first, skipping dash-only placeholders, and are returned
 * trimmed. Raw time keys come next and are reduced to a date by formatCloudDate.
 */
private fun displayOrderTime(order: Map<String, Any?>?): String? {
    if (order == null || order.isEmpty()) return null
    listOf("create_time_text", "created_at", "order_time_text").forEach { key ->
        order.stringValue(key)?.takeIf { !isPlaceholderTimeText(it) }?.let { return it.trim() }
    }
    listOf("create_time", "order_time", "created_time").forEach { key ->
        order.stringValue(key)?.let { return formatCloudDate(it) }
    }
    return null
}

/**
 * Start time is preferred over create time. For each, the ready-made text is preferred over
 * formatting the raw value.
 */
private fun displayCreateTime(item: CloudMemberProduct): String? {
    item.startTimeText?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    item.startTime?.let { return formatCloudDate(it) }
    item.createTimeText?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    item.createTime?.let { return formatCloudDate(it) }
    return null
}

/**
 * Blank text, or text made only of hyphens, em dashes or en dashes such as "--" or "——", counts as
 * no time.
 */
private fun isPlaceholderTimeText(value: String): Boolean {
    val text = value.trim()
    return text.isBlank() || text.matches(Regex("^[-—–]+$"))
}
