/*
 * Wraps the cloud shop endpoints of ApiService. Each method runs inside the inherited call block,
 * takes token and uid from requireAuth where the endpoint needs them, and unwraps the response
 * into its data object. The product listing is the only call made without credentials. Purchase
 * and withdrawal build request bodies with uid converted to Int, while the other calls pass token
 * and uid as separate arguments.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.CloudShopAlipayData
import com.solmelia.app.data.remote.dto.CloudShopInfoData
import com.solmelia.app.data.remote.dto.CloudShopOrdersData
import com.solmelia.app.data.remote.dto.CloudShopProductsData
import com.solmelia.app.data.remote.dto.CloudShopPurchaseData
import com.solmelia.app.data.remote.dto.CloudShopPurchaseRequest
import com.solmelia.app.data.remote.dto.CloudShopWithdrawData
import com.solmelia.app.data.remote.dto.CloudShopWithdrawRequest
import com.solmelia.app.data.remote.dto.CloudShopWithdrawalsData
import com.solmelia.app.data.remote.unwrap

/** 云小店接口仓库。 */
class CloudShopRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    suspend fun getInfo(): CloudShopInfoData = call {
        val (token, uid) = requireAuth()
        api.getCloudShopInfo(token, uid).unwrap()
    }

    /**
     * requireAuth is not called here, so the product list is requested with only the paging
     * values.
     */
    suspend fun getProducts(page: Int, pageSize: Int): CloudShopProductsData = call {
        api.getCloudShopProducts(page, pageSize).unwrap()
    }

    /** uid 按 Int 传给后端。 */
    suspend fun purchase(productId: Int): CloudShopPurchaseData = call {
        val (token, uid) = requireAuth()
        api.cloudShopPurchase(CloudShopPurchaseRequest(token, uid.toInt(), productId)).unwrap()
    }

    /**
     * page and pageSize reach the backend as given, with no range check in this method.
     */
    suspend fun getOrders(page: Int, pageSize: Int): CloudShopOrdersData = call {
        val (token, uid) = requireAuth()
        api.getCloudShopOrders(token, uid, page, pageSize).unwrap()
    }

    /**
     * uid is passed here exactly as requireAuth returns it, unlike in the request-body calls.
     */
    suspend fun getWithdrawals(page: Int, pageSize: Int): CloudShopWithdrawalsData = call {
        val (token, uid) = requireAuth()
        api.getCloudShopWithdrawals(token, uid, page, pageSize).unwrap()
    }

    suspend fun getAlipay(): CloudShopAlipayData = call {
        val (token, uid) = requireAuth()
        api.getCloudShopAlipay(token, uid).unwrap()
    }

    /** alipayName/alipayAccount 为空白串时传 null。 */
    suspend fun withdraw(beansAmount: Int, alipayName: String?, alipayAccount: String?): CloudShopWithdrawData =
        call {
            val (token, uid) = requireAuth()
            // Null and blank inputs are treated alike: for example, "  " and null both reach the
            // request as null.
            api.cloudShopWithdraw(
                CloudShopWithdrawRequest(
                    token, uid.toInt(), beansAmount,
                    alipayName?.takeIf { it.isNotBlank() },
                    alipayAccount?.takeIf { it.isNotBlank() }
                )
            ).unwrap()
        }
}
