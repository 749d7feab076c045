/*
 * Suspends while the pay manager runs a WeChat payment with the given parameters, then returns its
 * result.
 */
package com.solmelia.app.ui.telecom

import com.solmelia.app.data.remote.dto.WechatPayParams
import com.solmelia.app.pay.AppPayManager
import com.solmelia.app.pay.AppPayResult

internal suspend fun payByWechat(payManager: AppPayManager, wechatParams: WechatPayParams): AppPayResult {
    return payManager.payByWechat(wechatParams)
}
