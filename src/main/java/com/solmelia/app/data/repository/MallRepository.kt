/*
 * Wraps the mall API calls for product groups, products, price previews, coupon checks, checkout,
 * repayment and order lookups, and turns each response into its payload through `unwrap`. Every
 * method runs its work inside the `call` block inherited from `BaseRepository`. Methods that need
 * a signed-in user first get the token and user id from `requireAuth`, then add them to the
 * request. Checkout also cleans up optional inputs before it builds the request.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.unwrap
import com.solmelia.app.data.remote.dto.MallCheckoutData
import com.solmelia.app.data.remote.dto.MallCheckoutRequest
import com.solmelia.app.data.remote.dto.MallCouponData
import com.solmelia.app.data.remote.dto.MallCouponValidateItem
import com.solmelia.app.data.remote.dto.MallCouponValidateRequest
import com.solmelia.app.data.remote.dto.MallCustomFieldValue
import com.solmelia.app.data.remote.dto.MallGroup
import com.solmelia.app.data.remote.dto.MallOrderQueryData
import com.solmelia.app.data.remote.dto.MallPackage
import com.solmelia.app.data.remote.dto.MallPayRequest
import com.solmelia.app.data.remote.dto.MallPreviewPriceData
import com.solmelia.app.data.remote.dto.MallPreviewPriceRequest
import com.solmelia.app.data.remote.dto.MallProduct
import com.solmelia.app.data.remote.dto.MyOrderDetail
import com.solmelia.app.data.remote.dto.MyOrderListData

class MallRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    /**
     * With this comparator, a product with `createTime` "1700" sorts before one with only
     * `createdAt`-derived 1800. Products with neither value share positive infinity, and among
     * them a null id sorts after every real id.
     */
    companion object {
        // Orders by creation time (numeric createTime, else the first 14 digits of createdAt),
        // products without a time last, then by id.
        private val productComparator = compareBy<MallProduct> { product ->
            product.createTime?.toDoubleOrNull()
                ?: product.createdAt
                    ?.filter(Char::isDigit)
                    ?.take(14)
                    ?.toDoubleOrNull()
                ?: Double.POSITIVE_INFINITY
        }
            .thenBy { it.id ?: Int.MAX_VALUE }
    }

    suspend fun getGroups(): List<MallGroup> = call {
        // The same "app" value goes to the server as a parameter and is also used by the
        // client-side visibility filter. A null list becomes an empty list.
        api.getMallGroups("app").unwrap().list.orEmpty()
            .filter { it.isVisibleFor("app") }
    }

    suspend fun getProducts(groupId: Int?): List<MallProduct> = call {
        // Products are sorted on the client with the companion comparator, so server order is
        // ignored.
        api.getMallProducts(groupId).unwrap().list.orEmpty()
            .sortedWith(productComparator)
    }

    suspend fun getProductDetail(productId: Int): MallProduct = call {
        api.getMallProductDetail(productId).unwrap()
    }

    suspend fun previewPrice(request: MallPreviewPriceRequest): MallPreviewPriceData = call {
        api.previewMallPrice(request).unwrap()
    }

    suspend fun validateCoupon(
        couponCode: String,
        previewRequest: MallPreviewPriceRequest,
        originalAmount: String
    ): MallCouponData = call {
        // The user id is converted with `toInt` for the request bodies here, in `checkout` and in
        // `payAgain`, while the query and order-list methods pass it unconverted.
        val (token, userId) = requireAuth()
        // The coupon is checked against one item, built from the product, package and quantity of
        // the preview request. The original amount is sent exactly as given.
        api.validateMallCoupon(
            MallCouponValidateRequest(
                token = token,
                userId = userId.toInt(),
                code = couponCode,
                items = listOf(
                    MallCouponValidateItem(
                        productId = previewRequest.productId,
                        packageId = previewRequest.packageId,
                        quantity = previewRequest.quantity
                    )
                ),
                originalAmount = originalAmount
            )
        ).unwrap()
    }

    suspend fun checkout(
        productId: Int,
        pkg: MallPackage,
        quantity: Int,
        payMethod: String,
        zoneCode: String?,
        imageCode: String?,
        regionId: String? = null,
        imageOid: String? = null,
        extraDiskGb: Int?,
        customFields: List<MallCustomFieldValue>?,
        couponCode: String?
    ): MallCheckoutData = call {
        // The package id is checked before authentication, so a missing package fails with the
        // select-a-package message even for a user who is not signed in.
        val packageId = requireNotNull(pkg.id) { "请选择套餐" }
        val (token, userId) = requireAuth()
        api.checkoutMallOrder(
            MallCheckoutRequest(
                token = token,
                userId = userId.toInt(),
                productId = productId,
                packageId = packageId,
                quantity = quantity,
                payMethod = payMethod,
                payChannel = if (payMethod == "yundou") null else "app",
                zoneCode = zoneCode,
                imageCode = imageCode,
                regionId = regionId,
                imageOid = imageOid,
                extraDataDiskGb = extraDiskGb?.takeIf { it > 0 },
                customFields = customFields?.takeIf { it.isNotEmpty() },
                couponCode = couponCode?.takeIf { it.isNotBlank() }
            )
        ).unwrap()
    }

    suspend fun payAgain(orderNo: String, payMethod: String): MallCheckoutData = call {
        val (token, userId) = requireAuth()
        api.payMallOrder(
            MallPayRequest(
                token = token,
                userId = userId.toInt(),
                orderNo = orderNo,
                payMethod = payMethod
            )
        ).unwrap()
    }

    suspend fun queryOrder(orderNo: String): MallOrderQueryData = call {
        val (token, userId) = requireAuth()
        api.queryMallOrder(token, userId, orderNo).unwrap()
    }

    suspend fun getMyOrders(page: Int, pageSize: Int, payStatus: String?): MyOrderListData = call {
        val (token, userId) = requireAuth()
        api.getMyOrders(
            token = token,
            userId = userId,
            page = page,
            pageSize = pageSize,
            payStatus = payStatus?.takeIf { it.isNotBlank() }
        ).unwrap()
    }

    suspend fun getMyOrderDetail(orderNo: String): MyOrderDetail = call {
        val (token, userId) = requireAuth()
        api.getMyOrderDetail(token, userId, orderNo).unwrap()
    }

    /**
     * This reads the session directly, outside `call`.
     */
    val isLoggedIn: Boolean get() = session.isLoggedIn
}
