/*
 * Holds one member-owned cloud product decoded from JSON by Moshi, where many fields are alternate
 * nullable sources for the same fact, and every constructor default is null, so an absent key
 * leaves its field null. The computed properties below merge these alternates through fixed
 * fallback chains in which the first non-null value wins. resolvedOpenType reads
 * resolvedApiChannel, and every channel flag reads both of them, so changing either chain changes
 * isManual, the yd and ty flags, and the card title.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

/**
 * 会员云产品。
 */
data class CloudMemberProduct(
    @LenientInt val id: Int? = null,
    @Json(name = "product_id") @LenientInt val productId: Int? = null,
    @Json(name = "group_id") @LenientInt val groupId: Int? = null,
    @Json(name = "product_group_id") @LenientInt val productGroupId: Int? = null,
    @Json(name = "open_type") val openType: String? = null,
    @Json(name = "api_channel") val apiChannel: String? = null,
    val name: String? = null,
    val title: String? = null,
    @Json(name = "machine_name") val machineName: String? = null,
    @Json(name = "product_name") val productName: String? = null,
    @Json(name = "specs") @LenientString val specs: String? = null,
    @Json(name = "spec_name") val specName: String? = null,
    @Json(name = "plan_name") val planName: String? = null,
    @Json(name = "package_id") @LenientInt val packageId: Int? = null,
    @Json(name = "package_name") val packageName: String? = null,
    @Json(name = "renew_packages") val renewPackages: List<CloudRenewPackage>? = null,
    @LenientString val cpu: String? = null,
    @LenientString val ram: String? = null,
    @LenientString val memory: String? = null,
    @Json(name = "sys_disk") @LenientString val sysDisk: String? = null,
    @LenientString val disk: String? = null,
    @Json(name = "instance_id") @LenientString val instanceId: String? = null,
    @Json(name = "instance_ids") @LenientString val instanceIds: String? = null,
    @Json(name = "instance_uuid") @LenientString val instanceUuid: String? = null,
    @Json(name = "machine_id") @LenientString val machineId: String? = null,
    @Json(name = "order_id") @LenientString val orderId: String? = null,
    @Json(name = "order_no") @LenientString val orderNo: String? = null,
    @Json(name = "status") @LenientString val status: String? = null,
    @Json(name = "display_status") @LenientString val displayStatus: String? = null,
    @Json(name = "status_text") val statusText: String? = null,
    @Json(name = "pay_status") @LenientString val payStatus: String? = null,
    @Json(name = "start_time") @LenientString val startTime: String? = null,
    @Json(name = "start_time_text") val startTimeText: String? = null,
    @Json(name = "create_time") @LenientString val createTime: String? = null,
    @Json(name = "create_time_text") val createTimeText: String? = null,
    @Json(name = "created_at") @LenientString val createdAt: String? = null,
    @Json(name = "end_time") @LenientString val endTime: String? = null,
    @Json(name = "end_time_text") val endTimeText: String? = null,
    @Json(name = "expire_time") @LenientString val expireTime: String? = null,
    @Json(name = "expired_at") @LenientString val expiredAt: String? = null,
    @Json(name = "zone_code") val zoneCode: String? = null,
    @Json(name = "zone_name") val zoneName: String? = null,
    @Json(name = "image_name") val imageName: String? = null,
    @Json(name = "alloc_status") @LenientString val allocStatus: String? = null,
    @Json(name = "alloc_status_text") val allocStatusText: String? = null,
    @Json(name = "can_allocate") val canAllocate: Boolean? = null,
    @Json(name = "exception_reason") val exceptionReason: String? = null,
    @Json(name = "yd_info") val ydInfo: Map<String, Any?>? = null,
    @Json(name = "yd_phone_info") val ydPhoneInfo: YdPhoneInfo? = null,
    @Json(name = "ty_cloud_info") val tyCloudInfo: TyCloudInfo? = null,
    @Json(name = "pool_id") @LenientString val poolId: String? = null,
    @Json(name = "region_id") @LenientString val regionId: String? = null,
    @Json(name = "can_add_disk") val canAddDiskFlag: Any? = null,
    @Json(name = "data_disk_text") @LenientString val dataDiskText: String? = null,
    @Json(name = "data_disk_gb") @LenientString val dataDiskGb: String? = null,
    @Json(name = "extra_data_disk_gb") @LenientString val extraDataDiskGb: String? = null,
    @Json(name = "third_fields") val thirdFields: Any? = null,
    val order: Map<String, Any?>? = null,
    val product: CloudProductRef? = null,
) {
    // The final fallback is a literal, so this never yields null despite its nullable type. For
    // example, if productName is null and name is "A", the result is "A".
    val resolvedName: String?
        get() = productName ?: name ?: product?.displayName ?: "云电脑"

    /** 卡片标题：yd_cloud 取 machine_name；ty_cloud 取 nickname / desktop_name（无则回落 machine_name / 产品名）。 */
    val resolvedCardTitle: String?
        get() = when {
            // Ty family titles are trimmed, and a nickname that is only whitespace falls through
            // to desktopName. isTyCloudFamily is true whenever tyCloudInfo is present, even for
            // another channel. Both branches end in resolvedName, so the title is never null.
            isTyCloudFamily -> tyCloudInfo?.nickname?.trim()?.takeIf { it.isNotBlank() }
                ?: tyCloudInfo?.desktopName?.trim()?.takeIf { it.isNotBlank() }
                ?: machineName
                ?: resolvedName
            else -> ydInfo?.stringValue("machine_name") ?: machineName ?: resolvedName
        }

    // Unlike the open-type chain, blank strings are not skipped here, so any non-null packageName
    // stops the chain.
    val resolvedSpecs: String?
        get() = packageName ?: planName ?: specs ?: specName

    // Uses the top-level productId first, then the nested product's id.
    val resolvedProductId: Int?
        get() = productId ?: product?.id

    // Checks both top-level group ids before either nested one.
    val resolvedGroupId: Int?
        get() = groupId ?: productGroupId ?: product?.groupId ?: product?.productGroupId

    // Top-level order_id and order_no win, then the nested order map is tried with keys id,
    // order_id and order_no, in that order.
    val resolvedOrderId: String?
        get() = orderId ?: orderNo ?: order?.stringValue("id") ?: order?.stringValue("order_id")
            ?: order?.stringValue("order_no")

    // instanceIds is split on ASCII commas, full-width commas and whitespace, and the first
    // non-blank piece is taken. For example, ", a1 b2" gives "a1" because the empty leading piece
    // is skipped. The ydInfo keys and then thirdFields are tried only after all top-level ids are
    // null.
    val resolvedInstanceCode: String?
        get() = instanceId ?: instanceUuid
            ?: instanceIds?.split(Regex("[,，\\s]+"))?.firstOrNull { it.isNotBlank() }
            ?: ydInfo?.stringValue("yd_instance_id")
            ?: ydInfo?.stringValue("instance_id")
            ?: ydInfo?.stringValue("desktop_id")
            ?: thirdFieldsMap()?.stringValue("instance_id")

    /** yd_info 优先，其次顶层 machine_id。 */
    val resolvedMachineId: String?
        get() = ydInfo?.stringValue("yd_machine_id")
            ?: ydInfo?.stringValue("machine_id")
            ?: machineId

    // The formatted endTimeText is preferred over the raw endTime. ydInfo and tyCloudInfo expiry
    // come before the top-level expireTime and expiredAt.
    val expireText: String?
        get() = endTimeText ?: endTime ?: ydInfo?.stringValue("expire_time")
        ?: tyCloudInfo?.expireTime ?: expireTime ?: expiredAt

    // Returns "" when both fields are null, so callers can compare it without a null check.
    // displayStatus overrides status.
    val statusKey: String
        get() = (displayStatus ?: status ?: "").lowercase()

    // When no level supplies a non-blank open type but any api channel resolves, this reports
    // "api". For example, openType "  " with apiChannel "yd_phone" makes isYdPhone true.
    val resolvedOpenType: String?
        get() = openType?.trim()?.takeIf { it.isNotBlank() }
            ?: ydInfo?.stringValue("open_type")?.trim()?.takeIf { it.isNotBlank() }
            ?: product?.openType?.trim()?.takeIf { it.isNotBlank() }
            ?: if (resolvedApiChannel != null) "api" else null

    // Each level is trimmed and blank values are skipped, so the result is never blank.
    val resolvedApiChannel: String?
        get() = apiChannel?.trim()?.takeIf { it.isNotBlank() }
            ?: ydInfo?.stringValue("api_channel")?.trim()?.takeIf { it.isNotBlank() }
            ?: product?.apiChannel?.trim()?.takeIf { it.isNotBlank() }

    // Kotlin's nullable equals returns false for a null open type, so products with no open type
    // are not manual.
    val isManual: Boolean
        get() = resolvedOpenType.equals("manual", ignoreCase = true)

    // The open type is compared ignoring case, but the channel is matched exactly, so "YD_CLOUD"
    // does not match.
    val isYdCloud: Boolean
        get() = resolvedOpenType.equals("api", ignoreCase = true) && resolvedApiChannel == "yd_cloud"

    val isYdCloudSelf: Boolean
        get() = resolvedOpenType.equals("api", ignoreCase = true) && resolvedApiChannel == "yd_cloud_self"

    // True for either the plain yd_cloud channel or the yd_cloud_self channel.
    val isYdCloudFamily: Boolean
        get() = isYdCloud || isYdCloudSelf

    val isYdPhone: Boolean
        get() = resolvedOpenType.equals("api", ignoreCase = true) && resolvedApiChannel == "yd_phone"

    /** 天翼云商渠道（api + ty_cloud）。 */
    val isTyCloud: Boolean
        get() = resolvedOpenType.equals("api", ignoreCase = true) && resolvedApiChannel == "ty_cloud"

    // Requires the api open type together with the exact channel name.
    val isTyCloudSelf: Boolean
        get() = (resolvedOpenType.equals("api", ignoreCase = true) && resolvedApiChannel == "ty_cloud_self")

    /** ty_cloud 卡片：含自营渠道，或带 ty_cloud_info 的产品。 */
    val isTyCloudFamily: Boolean
        get() = isTyCloud || isTyCloudSelf || tyCloudInfo != null

    // A blank poolId falls back to regionId. A blank regionId gives null.
    val resolvedPoolId: String?
        get() = poolId?.takeIf { it.isNotBlank() } ?: regionId?.takeIf { it.isNotBlank() }

    // ydInfo is consulted first, then the top-level can_add_disk value, then tyCloudInfo's flag,
    // and the result is false if none yields a value.
    val canAddDisk: Boolean
        get() = ydInfo?.let { it.booleanValue("can_add_disk") }
            ?: booleanFromAny(canAddDiskFlag)
            ?: booleanFromAny(tyCloudInfo?.canAddDisk)
            ?: false

    // The nested order value is parsed with toIntOrNull, so a non-numeric package_id falls through
    // to the first renew package's id.
    val resolvedPackageId: Int?
        get() = packageId ?: order?.stringValue("package_id")?.toIntOrNull()
            ?: renewPackages?.firstOrNull()?.id
}
