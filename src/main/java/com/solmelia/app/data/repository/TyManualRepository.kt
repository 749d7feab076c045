/*
 * Wraps the TY manual-package API in one product listing and three purchase paths that build the
 * same order fields from the signed-in session. Each method runs inside the inherited call block,
 * and each purchase gets the token and user id from requireAuth before it sends anything. The
 * purchase paths differ only in the endpoint, the request type and, for WeChat, an extra pay type.
 * All three trim the account email and clamp the quantity in the same way.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.dto.TyManualCheckoutData
import com.solmelia.app.data.remote.dto.TyManualPayRequest
import com.solmelia.app.data.remote.dto.TyManualProduct
import com.solmelia.app.data.remote.dto.TyManualPurchaseRequest
import com.solmelia.app.data.remote.unwrap

/** TY 手动套餐：商品列表，以及余额、微信、支付宝购买。 */
class TyManualRepository(
    private val api: ApiService,
    session: SessionManager,
) : BaseRepository(session) {

    /**
     * page and pageSize are passed straight to the API. A null list in the unwrapped response
     * becomes an empty list, so callers get an empty result rather than null.
     */
    suspend fun getProducts(page: Int = 1, pageSize: Int = 20): List<TyManualProduct> = call {
        api.getTyManualProducts(page, pageSize).unwrap().list.orEmpty()
    }

    suspend fun purchaseBalance(
        manualProductId: Int,
        manualPlanId: Int,
        manualPoolId: Int,
        manualOsId: Int,
        tyAccountEmail: String,
        quantity: Int,
    ): TyManualCheckoutData = call {
        // The auth pair is read on every call, so no request is built until requireAuth returns.
        // userId is converted with toInt because the request takes an Int.
        val (token, userId) = requireAuth()
        // coerceIn(1, 99) turns a quantity of 0 into 1 and 150 into 99. Trimming the email means
        // leading or trailing spaces from input are not sent.
        api.tyManualPurchase(
            TyManualPurchaseRequest(
                token,
                userId.toInt(),
                manualProductId = manualProductId,
                manualPlanId = manualPlanId,
                manualPoolId = manualPoolId,
                manualOsId = manualOsId,
                tyAccountEmail = tyAccountEmail.trim(),
                quantity = quantity.coerceIn(1, 99),
            )
        ).unwrap()
    }

    suspend fun purchaseWechat(
        manualProductId: Int,
        manualPlanId: Int,
        manualPoolId: Int,
        manualOsId: Int,
        tyAccountEmail: String,
        quantity: Int,
    ): TyManualCheckoutData = call {
        // Same fields and clamping as the balance purchase, plus wechatPayType = "app", which only the
        // WeChat order sets.
        val (token, userId) = requireAuth()
        // Uses the WeChat order endpoint but returns the same TyManualCheckoutData type as the
        // balance purchase.
        api.tyManualCreateWxOrder(
            TyManualPayRequest(
                token,
                userId.toInt(),
                manualProductId = manualProductId,
                manualPlanId = manualPlanId,
                manualPoolId = manualPoolId,
                manualOsId = manualOsId,
                tyAccountEmail = tyAccountEmail.trim(),
                quantity = quantity.coerceIn(1, 99),
                wechatPayType = "app",
            )
        ).unwrap()
    }

    suspend fun purchaseAlipay(
        manualProductId: Int,
        manualPlanId: Int,
        manualPoolId: Int,
        manualOsId: Int,
        tyAccountEmail: String,
        quantity: Int,
    ): TyManualCheckoutData = call {
        // Same request shape as the WeChat order, but it carries no wechatPayType value.
        val (token, userId) = requireAuth()
        // Uses the Alipay order endpoint with the same request type as WeChat.
        api.tyManualCreateAlipayOrder(
            TyManualPayRequest(
                token,
                userId.toInt(),
                manualProductId = manualProductId,
                manualPlanId = manualPlanId,
                manualPoolId = manualPoolId,
                manualOsId = manualOsId,
                tyAccountEmail = tyAccountEmail.trim(),
                quantity = quantity.coerceIn(1, 99),
            )
        ).unwrap()
    }
}
