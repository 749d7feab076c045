/*
 * Wraps WeChat payment as a suspending function object that takes prebuilt WechatPayParams and
 * holds no activity.
 */
package com.solmelia.app.ui.mall

import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

/**
 * 微信支付：调用 [AppPayManager.payByWechat]。
 */
class WechatPayAction2(
    private val payManager: AppPayManager,
) {
    /**
     * Suspends until payByWechat returns and passes its result back unchanged.
     */
    suspend operator fun invoke(params: WechatPayParams): AppPayResult =
        payManager.payByWechat(params)
}
