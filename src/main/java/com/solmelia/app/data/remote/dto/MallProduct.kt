/*
 * Models a mall product that Moshi decodes from JSON whose field names and value types vary, so
 * several nullable fields can hold the same kind of data. The computed getters choose one value
 * from these alternates in a fixed order, which gives callers a single value to read. The
 * extra-disk check uses three top-level flags, the disk rules (the product's own first, then those
 * in ydOptions), and the openType and apiChannel strings.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientInt
import com.solmelia.app.data.remote.LenientString

/** 商品。
 *  部分字段用 Lenient 注解，容忍服务端返回的数字/字符串混用，
 *  避免 Moshi 在解析期抛 "Expected STRING but was NUMBER"。
 */
data class MallProduct(
    @LenientInt val id: Int? = null,
    @Json(name = "group_id") @LenientInt val groupId: Int? = null,
    @Json(name = "product_group_id") @LenientInt val productGroupId: Int? = null,
    val name: String? = null,
    val intro: String? = null,
    val description: String? = null,
    @Json(name = "product_description") val productDescription: String? = null,
    @Json(name = "product_introduction") val productIntroduction: String? = null,
    val introduction: String? = null,
    val desc: String? = null,
    @Json(name = "product_desc") val productDesc: String? = null,
    val tag: String? = null,
    @Json(name = "tag_text") val tagText: String? = null,
    @Json(name = "product_tag") val productTag: String? = null,
    val tags: List<String>? = null,
    @Json(name = "create_time") @LenientString val createTime: String? = null,
    @Json(name = "created_at") @LenientString val createdAt: String? = null,
    val packages: List<MallPackage>? = null,
    @Json(name = "specs") val specs: Map<String, Any?>? = null,
    @Json(name = "yd_options") val ydOptions: MallYdOptions? = null,
    @Json(name = "ty_options") val tyOptions: MallTyOptions? = null,
    @Json(name = "custom_fields") val customFields: List<MallCustomField>? = null,
    // 类型不固定，保留为 Any?。
    @Json(name = "pay_methods") val payMethods: Any? = null,
    val notice: String? = null,
    @Json(name = "open_type") val openType: String? = null,
    @Json(name = "api_channel") val apiChannel: String? = null,
    @Json(name = "product_source") val productSource: String? = null,
    @Json(name = "disk_rules") val diskRules: MallDiskRules? = null,
    @Json(name = "extra_data_disk_enabled") val extraDataDiskEnabled: Any? = null,
    @Json(name = "data_disk_enabled") val dataDiskEnabled: Any? = null,
    @Json(name = "allow_extra_data_disk") val allowExtraDataDisk: Any? = null,
    @Json(name = "manual_params") val manualParams: List<MallManualParam>? = null,
    @Json(name = "bandwidth_text") val bandwidthText: String? = null,
    @Json(name = "bandwidth") @LenientString val bandwidth: String? = null,
    @Json(name = "duration_text") val durationText: String? = null,
    @Json(name = "price") @LenientString val price: String? = null,
    @Json(name = "min_price") @LenientString val minPrice: String? = null,
    @Json(name = "package_id") @LenientInt val packageId: Int? = null
) {
    // Only a null name falls back to the literal.
    val displayName: String get() = name ?: "商品"
    // Unlike displayDescription, intro comes first here and only description is a fallback.
    val displayIntro: String? get() = intro ?: description
    // The candidates go to firstText in priority order, with productDescription first and
    // productDesc last.
    val displayDescription: String? get() = firstText(productDescription, description, intro, productIntroduction, introduction, desc, productDesc)
    // The first element of tags leads; an empty list gives null from firstOrNull, so the later
    // fields are still offered.
    val displayTag: String? get() = firstText(tags?.firstOrNull(), productTag, tagText, tag)
    val displayBandwidth: String? get() = bandwidthText ?: bandwidth
    // A null list becomes empty, so callers can iterate without null checks.
    val resolvedPackages: List<MallPackage> get() = packages.orEmpty()
    // minPrice wins over price, and price wins over the first package's price; if all three are
    // absent the result is null.
    val firstPrice: String? get() = minPrice ?: price ?: resolvedPackages.firstOrNull()?.price

    /** 商品级或易顶套餐级数据盘规则（商品级优先，回退到易顶套餐级）。 */
    val effectiveDiskRules: MallDiskRules?
        get() = diskRules ?: ydOptions?.diskRules

    /**
     * 是否启用数据盘附加项。
     * - 顶层开关：extra_data_disk_enabled / data_disk_enabled / allow_extra_data_disk，任一为禁用即不启用
     * - 数据盘规则须有效且未禁用，且仅易顶云 API 商品使用。
     */
    val hasExtraDisk: Boolean
        get() {
            // Each flag goes through isDisabledFlag, and any one of them returns false before the
            // rules are looked up.
            if (extraDataDiskEnabled.isDisabledFlag() ||
                dataDiskEnabled.isDisabledFlag() ||
                allowExtraDataDisk.isDisabledFlag()
            ) return false
            // Without product-level or ydOptions rules there is no extra disk.
            val rules = effectiveDiskRules ?: return false
            // openType is compared case-insensitively, so "API" matches, and a null openType gives
            // false; apiChannel is only trimmed, so " yd_cloud " matches but "YD_CLOUD" does not.
            return rules.isValid && !rules.isDisabled && openType.equals("api", true) && apiChannel?.trim() == "yd_cloud"
        }

    /** 是否是易顶手机 API 商品。 */
    val isYdPhone: Boolean
        get() = openType.equals("api", true) && apiChannel.orEmpty().trim() == "yd_phone"
}
