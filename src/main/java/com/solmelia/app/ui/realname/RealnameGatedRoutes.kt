/*
 * Matches a route without its query string against the gated names; for example,
 * "mall_order/5?x=1" becomes "mall_order/5", which needs the gate.
 */
package com.solmelia.app.ui.realname

/**
 * 以下路由在进入前需先完成实名模式校验。
 * 新增“需要实名”的入口时，在此集中登记即可。
 */
object RealnameGatedRoutes {
    fun requiresGate(route: String): Boolean {
        val base = route.substringBefore('?')
        return base == "cloud_account_manage" ||
            base.startsWith("cloud_account_manage") ||
            base == "yd_accounts" ||
            base == "yd_phone_accounts" ||
            base.startsWith("mall_order/")
    }
}
