/*
 * Holds the immutable state of the mall order screen and derives from it everything the screen
 * shows and checks. Selections are stored only as indices, and each getter resolves them against
 * the product's packages, the regions and the chosen region's images every time it is read. The
 * payable amount feeds the yundou balance check. That check, together with the selections,
 * agreement, notice modal and custom fields, decides submitDisabled.
 */
package com.solmelia.app.ui.mall

import com.solmelia.app.data.remote.dto.MallCouponData
import com.solmelia.app.data.remote.dto.MallCustomField
import com.solmelia.app.data.remote.dto.MallDiskRules
import com.solmelia.app.data.remote.dto.MallImage
import com.solmelia.app.data.remote.dto.MallPackage
import com.solmelia.app.data.remote.dto.MallProduct
import com.solmelia.app.data.remote.dto.MallZone
import com.solmelia.app.data.remote.dto.TyAccount
import com.solmelia.app.ui.util.isMobileCloudRelatedProduct
import com.solmelia.app.ui.util.isTyCloudProduct
import com.solmelia.app.ui.util.isYdPhoneProduct
import com.solmelia.app.ui.util.maxOrderQuantity
import com.solmelia.app.ui.util.mallOrderRegions

/**
 * Indices are never range-checked here, because getOrNull turns an out-of-range index into null.
 * The default selectedImageIndex of -1 therefore means no image is chosen.
 */
data class MallOrderUiState(
    val loading: Boolean = true,
    /** 商品详情（含规格、区域、镜像、自定义字段） */
    val product: MallProduct? = null,
    /** 用户云豆余额 */
    val userBalance: String? = null,
    val selectedPackageIndex: Int = 0,
    val selectedZoneIndex: Int = 0,
    val selectedImageIndex: Int = -1,
    val extraDiskGb: String = "",
    val quantity: Int = 1,
    val customFieldValues: Map<String, String> = emptyMap(),
    val couponCode: String = "",
    val couponInfo: MallCouponData? = null,
    val previewAmount: String? = null,
    val previewOriginalAmount: String? = null,
    val previewLoading: Boolean = false,
    val payMethods: List<String> = listOf("wechat", "alipay", "yundou"),
    val payMethod: String = "wechat",
    val agreementChecked: Boolean = false,
    val submitting: Boolean = false,
    /** 下单成功提示 */
    val successMessage: String? = null,
    /** 下单成功后弹窗正文 */
    val successBody: String? = null,
    /** 待处理的订单号 */
    val pendingOrderNo: String? = null,
    /** 用户协议全文 */
    val agreementContent: String? = null,
    val showYdNoticeModal: Boolean = false,
    val ydNoticeCountdown: Int = 0,
    /** 天翼云账号列表，按资源池匹配账号就绪状态 */
    val tyAccountList: List<TyAccount> = emptyList(),
) {
    val packages: List<MallPackage> get() = product?.resolvedPackages ?: emptyList()
    val selectedPackage: MallPackage? get() = packages.getOrNull(selectedPackageIndex)
    val zones: List<MallZone> get() = mallOrderRegions(product)
    val selectedZone: MallZone? get() = zones.getOrNull(selectedZoneIndex)
    /**
     * The image list depends on the selected zone. After the zone index changes, the same
     * selectedImageIndex may point at a different image or at none.
     */
    val images: List<MallImage> get() = selectedZone?.imageCodes ?: emptyList()
    val selectedImage: MallImage? get() = images.getOrNull(selectedImageIndex)
    val customFields: List<MallCustomField> get() = product?.customFields ?: emptyList()

    /**
     * This is false when product or openType is null, because a null receiver is not equal to
     * "manual".
     */
    val isManualProduct: Boolean get() = product?.openType.equals("manual", ignoreCase = true)
    val isYdPhoneProduct: Boolean get() = isYdPhoneProduct(product)

    val isTyCloudProduct: Boolean get() = isTyCloudProduct(product)

    val isMobileCloudProduct: Boolean get() = isMobileCloudRelatedProduct(product)

    val regionRowLabel: String
        get() = if (isTyCloudProduct) "资源池" else "可用区"

    val imageRowLabel: String
        get() = if (isTyCloudProduct) "镜像" else "操作系统"

    val osSectionTitle: String
        get() = if (isTyCloudProduct) "镜像" else "操作系统"

    val selectedRegionTyAccount: TyAccount?
        get() {
            if (!isTyCloudProduct) return null
            // Both sides are trimmed before comparing. If several accounts share a regionId, only
            // the first one in the list is used.
            val rk = selectedZone?.resolvedCode?.trim().orEmpty()
            if (rk.isBlank()) return null
            return tyAccountList.firstOrNull { it.regionId?.trim() == rk }
        }

    val selectedRegionAccountReady: Boolean
        get() = selectedRegionTyAccount?.isReady == true

    val maxQuantity: Int get() = maxOrderQuantity(product)

    /** YdPhone 商品不带数据盘；其余取决于商品的 hasExtraDisk */
    val hasDiskRules: Boolean
        get() = if (isYdPhoneProduct) {
            false
        } else {
            product?.hasExtraDisk == true
        }

    /** 数据盘规则（见 [MallProduct.effectiveDiskRules]） */
    val diskRules: MallDiskRules? get() = product?.effectiveDiskRules

    /**
     * A step that is missing or not positive falls back to 100. For example, rules with step 50
     * and no min give diskOrderMin 50, and rules with neither give 100.
     */
    val diskStep: Int get() = diskRules?.step?.takeIf { it > 0 } ?: 100

    /** 有效起售（无 min 时与 step 一致，满足「有数据盘 > 0」） */
    val diskOrderMin: Int
        get() = diskRules?.min?.takeIf { it > 0 } ?: diskStep

    /**
     * A max that is missing or not positive falls back to 2000.
     */
    val diskMax: Int get() = diskRules?.max?.takeIf { it > 0 } ?: 2000

    /**
     * The coupon's final amount wins over the preview, the preview over the package price, then
     * the product's first price, and finally "0".
     */
    val payableAmount: String
        get() = couponInfo?.finalAmount ?: previewAmount ?: selectedPackage?.displayPrice ?: product?.firstPrice ?: "0"

    val yundouDisabled: Boolean
        get() {
            if (payMethod != "yundou") return false
            // Unparsable values count as 0. A balance of "12.5" against "20" blocks yundou, while
            // a null balance against "0" does not.
            val bal = userBalance?.toDoubleOrNull() ?: 0.0
            val need = payableAmount.toDoubleOrNull() ?: 0.0
            return bal < need
        }

    val submitDisabled: Boolean
        get() {
            // Each failing condition returns true at once. Later checks run only when the basic
            // flags, the notice modal and the package id allow submission.
            if (loading || submitting || !agreementChecked) return true
            if (showYdNoticeModal) return true
            if (selectedPackage?.id == null) return true
            // YdPhone 商品下单不校验区域/镜像
            if (!isYdPhoneProduct) {
                // 有可用区列表则必须选
                if (zones.isNotEmpty() && selectedZone?.resolvedCode.isNullOrBlank()) return true
                // 有可用区列表则镜像也必须选
                if (zones.isNotEmpty() && selectedImage?.resolvedCode.isNullOrBlank()) return true
                // 天翼云：有资源池时所选资源池的账号须就绪
                if (isTyCloudProduct && zones.isNotEmpty() && !selectedRegionAccountReady) return true
            }
            // This only blocks when yundou is the chosen pay method.
            if (yundouDisabled) return true

            // Manual products require every custom field to be non-blank, whatever its required
            // flag says. Email fields must also pass the email check.
            return if (isManualProduct) {
                // 所有字段必须非空，邮箱需格式校验
                customFields.any { field ->
                    val effective = customFieldEffectiveValue(field, customFieldValues)
                    effective.isNullOrBlank() || (field.isEmail && !isValidCustomFieldEmail(effective))
                }
            } else {
                // Other products check only fields with required == true. They look at the raw
                // value stored under fieldId, not at the effective value.
                customFields.any { it.required == true && customFieldValues[it.fieldId].isNullOrBlank() }
            }
        }
}
