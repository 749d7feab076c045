/*
 * Describes an order's details as returned by the server, with every field optional, and turns
 * them into display values. Each computed property checks several alternative fields in a fixed
 * order and uses the first one present. Payment codes are mapped to Chinese labels. The values are
 * recomputed on every read and nothing is cached.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString

/** 订单详情（各字段均可缺省） */
data class MyOrderDetail(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "pay_status") @LenientString val payStatus: String? = null,
    @Json(name = "final_amount") @LenientString val finalAmount: String? = null,
    @Json(name = "total_amount") @LenientString val totalAmount: String? = null,
    @LenientString val amount: String? = null,
    @Json(name = "original_amount") @LenientString val originalAmount: String? = null,
    @Json(name = "has_coupon") val hasCoupon: Any? = null,
    @Json(name = "coupon_code") val couponCode: String? = null,
    @Json(name = "coupon_type_text") val couponTypeText: String? = null,
    @Json(name = "coupon_discount") @LenientString val couponDiscount: String? = null,
    @Json(name = "coupon_discount_text") val couponDiscountText: String? = null,
    @Json(name = "pay_method") val payMethod: String? = null,
    @Json(name = "pay_method_text") val payMethodText: String? = null,
    @Json(name = "pay_channel") val payChannel: String? = null,
    @Json(name = "pay_channel_text") val payChannelText: String? = null,
    @Json(name = "product_name") val productName: String? = null,
    val name: String? = null,
    @Json(name = "goods_name") val goodsName: String? = null,
    @Json(name = "product_title") val productTitle: String? = null,
    val title: String? = null,
    @Json(name = "package_name") val packageName: String? = null,
    @Json(name = "plan_name") val planName: String? = null,
    @Json(name = "sku_name") val skuName: String? = null,
    val items: List<MyOrderSubItem>? = null,
    @Json(name = "order_items") val orderItems: List<MyOrderSubItem>? = null,
    val instances: List<MyOrderSubItem>? = null,
    val products: List<MyOrderSubItem>? = null,
) {
    // Only null is skipped, so a blank finalAmount is returned as it is. For example, finalAmount
    // null and totalAmount "12.5" gives "12.5".
    val paidAmount: String get() = finalAmount ?: totalAmount ?: amount ?: "0.00"

    /** 用户是否使用优惠券（含 has_coupon 缺省时由 coupon_code 推断） */
    val hasCouponFlag: Boolean
        get() =
            when (hasCoupon) {
                // hasCoupon is Any? because it may arrive as a boolean or a number, and Moshi
                // decodes untyped JSON numbers as Double. Any other value, including false, 0 or
                // "1", falls back to couponCode. So has_coupon 0 with a non-blank code still
                // yields true.
                true, 1, 1.0 -> true
                else -> !couponCode.isNullOrBlank()
            }

    // Non-blank server text wins after trimming. Otherwise the code is lowercased for matching, so
    // "WXPAY" gives 微信支付. An unknown code is returned raw, and null gives "—".
    val resolvedPayMethodText: String
        get() = payMethodText?.trim()?.takeIf { it.isNotBlank() }
            ?: when (payMethod?.lowercase()) {
                "wxpay", "wechat" -> "微信支付"
                "alipay" -> "支付宝支付"
                "balance", "yundou" -> "云豆支付"
                else -> payMethod ?: "—"
            }

    /** 渠道文案，缺省时用渠道值；为空白时返回 null */
    val resolvedPayChannelText: String?
        get() = (payChannelText ?: payChannel)?.trim()?.takeIf { it.isNotBlank() }

    // Trimmed, non-blank type and discount texts are joined by one space. If both are missing, the
    // result is "".
    val couponTypeDisplay: String
        get() {
            val parts = mutableListOf<String>()
            couponTypeText?.trim()?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
            couponDiscountText?.trim()?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
            return parts.joinToString(" ")
        }

    /** 标题优先用子项首项名（多项时附件数），否则退回商品名与套餐名 */
    val displayProductName: String
        get() {
            // The first non-null list wins even when it is empty, so an empty items list hides a
            // filled orderItems list.
            val sub = items ?: orderItems ?: instances ?: products
            if (!sub.isNullOrEmpty()) {
                val firstName = sub[0].displayName
                if (firstName.isNotBlank()) {
                    return when {
                        // For example, three entries with first name "A" give "A 等3件". If the
                        // first name is blank, the later entries are not tried.
                        sub.size > 1 -> "$firstName 等${sub.size}件"
                        else -> firstName
                    }
                }
            }
            // `?:` skips only null, so a blank productName still ends the chain and yields a blank
            // product.
            val product =
                productName
                    ?: name
                    ?: goodsName
                    ?: productTitle
                    ?: title
                    ?: ""
            // Uses the same null-only fallback as product.
            val pkg = packageName ?: planName ?: skuName ?: ""
            return when {
                // For example, product "X" and pkg "Y" give "X · Y".
                product.isNotBlank() && pkg.isNotBlank() -> "$product · $pkg"
                product.isNotBlank() -> product
                pkg.isNotBlank() -> pkg
                else -> ""
            }
        }
}
