/*
 * Holds the Moshi-mapped result of validating a redeem code; derived flags classify the open type
 * and API channel, and selectionRegions offers one zone list whichever cloud channel applies.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json

/** 兑换码校验数据 */
data class RedeemValidateData(
    val code: String? = null,
    @Json(name = "open_type") val openType: String? = null,
    @Json(name = "api_channel") val apiChannel: String? = null,
    @Json(name = "need_select") val needSelect: Boolean? = null,
    val product: RedeemProductInfo? = null,
    @Json(name = "package") val packageInfo: MallPackage? = null,
    @Json(name = "manual_params") val manualParams: List<MallManualParam>? = null,
    @Json(name = "custom_fields") val customFields: List<MallCustomField>? = null,
    @Json(name = "yd_options") val ydOptions: MallYdOptions? = null,
    @Json(name = "ty_options") val tyOptions: MallTyOptions? = null,
) {
    /**
     * Matching ignores case, and a null openType gives false.
     */
    val isManual: Boolean get() = openType.equals("manual", ignoreCase = true)
    val isApi: Boolean get() = openType.equals("api", ignoreCase = true)
    /**
     * The channel is trimmed but compared case-sensitively, and a null channel becomes "", so it
     * never matches.
     */
    val isYdCloud: Boolean get() = isApi && (apiChannel ?: "").trim() == "yd_cloud"
    val isTyCloud: Boolean get() = isApi && (apiChannel ?: "").trim() == "ty_cloud"
    /**
     * A null needSelect counts as no selection needed.
     */
    val needsSelection: Boolean get() = needSelect == true

    /** 移动云区域列表 */
    val ydZones: List<MallZone> get() = ydOptions?.zoneCodes ?: emptyList()

    /** 天翼云 region 列表统一映射为区域形态，否则返回移动云区域 */
    val selectionRegions: List<MallZone>
        get() = when {
            // For ty_cloud, a missing tyOptions yields an empty list rather than falling back to
            // ydZones.
            isTyCloud -> (tyOptions?.regionIds ?: emptyList()).map { r ->
                MallZone(code = r.resolvedCode, name = r.displayName, imageCodes = r.images)
            }
            else -> ydZones
        }
}
