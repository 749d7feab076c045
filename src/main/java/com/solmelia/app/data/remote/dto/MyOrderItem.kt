/*
 * Holds one user order as decoded by Moshi, where the same value may arrive under several
 * alternative keys, or, for fields marked lenient, as a non-string value. The derived properties
 * choose the first usable alternative to give payment state, amount, creation time, coupon flag
 * and product label for display. When nothing usable is present, the display strings fall back to
 * a dash.
 */
package com.solmelia.app.data.remote.dto

import com.squareup.moshi.Json
import com.solmelia.app.data.remote.LenientString
import java.util.Calendar
import java.util.Date

/**
 * 用户端订单项
 */
data class MyOrderItem(
    @Json(name = "order_no") val orderNo: String? = null,
    @Json(name = "pay_status") @LenientString val payStatus: String? = null,
    @Json(name = "status_text") val statusText: String? = null,
    @Json(name = "final_amount") @LenientString val finalAmount: String? = null,
    @Json(name = "total_amount") @LenientString val totalAmount: String? = null,
    @LenientString val amount: String? = null,
    @Json(name = "original_amount") @LenientString val originalAmount: String? = null,
    @Json(name = "create_time") @LenientString val createTime: String? = null,
    /** 服务端预格式化展示时间（优先于 createTime 时间戳） */
    @Json(name = "create_time_text") val createTimeText: String? = null,
    @Json(name = "has_coupon") val hasCoupon: Any? = null,
    @Json(name = "coupon_code") val couponCode: String? = null,
    @Json(name = "product_name") val productName: String? = null,
    val name: String? = null,
    @Json(name = "goods_name") val goodsName: String? = null,
    @Json(name = "product_title") val productTitle: String? = null,
    val title: String? = null,
    /** 套餐名 / 规格名 */
    @Json(name = "package_name") val packageName: String? = null,
    @Json(name = "plan_name") val planName: String? = null,
    @Json(name = "sku_name") val skuName: String? = null,
    /** 订单内商品行 */
    val items: List<MyOrderSubItem>? = null,
    @Json(name = "order_items") val orderItems: List<MyOrderSubItem>? = null,
    /** 商品实例列表 */
    val instances: List<MyOrderSubItem>? = null,
    val products: List<MyOrderSubItem>? = null
) {
    /**
     * A null payStatus gives false, because the nullable equals only matches a non-null string.
     */
    val isUnpaid: Boolean
        get() = payStatus.equals("unpaid", ignoreCase = true)

    /**
     * Takes the first non-null of final, total, then plain amount, so a blank but non-null value
     * is returned unchanged.
     */
    val paidAmount: String
        get() = finalAmount ?: totalAmount ?: amount ?: "0.00"

    /** 优先使用服务端格式化时间；否则用 createTime 时间戳（秒） */
    val displayCreateTime: String
        get() {
            // Server text wins and is returned trimmed whenever it is not blank.
            createTimeText?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            // createTime is read as seconds, and a missing or non-numeric value shows a dash.
            val ts = createTime?.toLongOrNull() ?: return "—"
            if (ts <= 0) return "—"
            // Multiplying by 1000 turns seconds into milliseconds, so 1700000000 becomes
            // 1700000000000, and the fields are read in the device's default time zone.
            val cal = Calendar.getInstance().apply { time = Date(ts * 1000L) }
            val year = cal.get(Calendar.YEAR)
            // Years before 2000 are treated as unusable timestamps.
            if (year < 2000) return "—"
            return String.format(
                "%04d-%02d-%02d %02d:%02d:%02d",
                year,
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
            )
        }

    /**
     * hasCoupon may decode as a boolean, an integer or a double, so each form of true is checked,
     * and a non-blank coupon code also counts.
     */
    val hasCouponFlag: Boolean
        get() = hasCoupon == true || hasCoupon == 1 || hasCoupon == 1.0 || !couponCode.isNullOrBlank()

    /** 订单内商品名（无则 —） */
    val displayProductName: String
        get() {
            // The first non-null list is used even if it is empty, in which case the later lists
            // are not consulted and the code falls through to the order's own fields.
            val sub = items ?: orderItems ?: instances ?: products
            if (!sub.isNullOrEmpty()) {
                val first = sub[0].displayName
                if (first.isNotBlank()) {
                    // With three lines whose first is named A, the result is "A 等3件".
                    return if (sub.size > 1) "$first 等${sub.size}件" else first
                }
            }

            // The name and spec are each taken as the first non-null candidate and joined with a
            // middle dot when both are non-blank.
            val name = productName ?: name ?: goodsName ?: productTitle ?: title ?: ""
            val spec = packageName ?: planName ?: skuName ?: ""
            return when {
                name.isNotBlank() && spec.isNotBlank() -> "$name · $spec"
                name.isNotBlank() -> name
                spec.isNotBlank() -> spec
                else -> "—"
            }
        }

    /**
     * This is true only when displayProductName differs from the dash it returns when no name or
     * spec is found.
     */
    val hasDisplayProductName: Boolean
        get() = displayProductName != "—"
}
