/*
 * Exposes the wallet and recharge endpoints of ApiService, running each request inside the
 * inherited call block and unwrapping the response data. The order and balance-log methods first
 * get a token and user id from requireAuth, so they need a logged-in session; the config and tier
 * lookups do not. An order made by createRechargeOrder is later checked through queryRechargeOrder
 * by its outTradeNo.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.ApiService
import com.solmelia.app.data.remote.unwrap
import com.solmelia.app.data.remote.dto.BalanceLogsData
import com.solmelia.app.data.remote.dto.CreateRechargeOrderData
import com.solmelia.app.data.remote.dto.CreateRechargeOrderRequest
import com.solmelia.app.data.remote.dto.QueryRechargeOrderData
import com.solmelia.app.data.remote.dto.QueryRechargeOrderRequest
import com.solmelia.app.data.remote.dto.RechargeConfigData
import com.solmelia.app.data.remote.dto.RechargeTier

/**
 * 钱包与充值仓库。
 */
class WalletRepository(
    private val api: ApiService,
    session: SessionManager
) : BaseRepository(session) {

    suspend fun getRechargeConfig(): RechargeConfigData = call {
        api.getRechargeConfig().unwrap()
    }

    /** 优惠档。失败时返回空表达降级。 */
    suspend fun getGiftTiers(): List<RechargeTier> = call {
        // The try sits inside call, so any exception from the request or unwrap becomes an empty
        // list instead of reaching call, and callers cannot tell a failure from having no tiers.
        try {
            api.getRechargeGiftTiers().unwrap().resolvedTiers
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * tierId is passed through as tier_id, so null is sent as-is. description defaults to a
     * fixed label.
     */
    suspend fun createRechargeOrder(
        amount: String,
        payChannel: String,
        tierId: Int?,
        description: String = "云豆充值"
    ): CreateRechargeOrderData = call {
        val (token, uid) = requireAuth()
        // uid is converted with toInt for the request body, while getBalanceLogs passes it
        // unchanged.
        api.createRechargeOrder(
            CreateRechargeOrderRequest(
                token = token,
                userId = uid.toInt(),
                amount = amount,
                description = description,
                tierId = tierId,
                payChannel = payChannel
            )
        ).unwrap()
    }

    suspend fun queryRechargeOrder(outTradeNo: String): QueryRechargeOrderData = call {
        val (token, uid) = requireAuth()
        api.queryRechargeOrder(
            QueryRechargeOrderRequest(
                token = token,
                userId = uid.toInt(),
                outTradeNo = outTradeNo
            )
        ).unwrap()
    }

    suspend fun getBalanceLogs(page: Int, pageSize: Int, type: Int?): BalanceLogsData = call {
        val (token, uid) = requireAuth()
        api.getBalanceLogs(token, uid, page, pageSize, type).unwrap()
    }
}
