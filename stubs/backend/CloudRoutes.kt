/*
 * Registers member-facing routes on a Router whose handlers read and change the shared lists held
 * by the State `st` (devices, products, orders, refunds and account lists), raising fail() with a
 * message for every rejected request. Device status is worked out on each read: a fixed `_status`
 * field wins, otherwise `end_time` against the current second gives active, expiring or expired,
 * and renderDevice feeds that into the list, detail and status replies. Renewal and disk checkouts
 * recompute the same quote their preview routes show, then create an order with newOrder and pass
 * it to pay. Refund apply reruns refundPreview, credits the balance through changeBalance, marks
 * the device refunded and marks the order refunded only once none of its devices are still
 * unrefunded. Reboot and rebuild on self-operated desktops, and free-trial sessions, only store a
 * label and an expiry time (`_op`/`_op_until`, `_holder`/`_until`) on the map, and later status
 * reads compare those times with the clock.
 */
package stubs.backend

import java.math.BigDecimal
import java.math.RoundingMode

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** active / expiring (7 days left) / expired from end_time, unless fixed (pending, exception, refunded). */
fun State.deviceStatus(d: J): String = d.str("_status") ?: run {
    val end = d.long("end_time")
    when {
        end < nowSec() -> "expired"
        end < nowSec() + 7 * DAY -> "expiring"
        else -> "active"
    }
}

fun deviceStatusText(s: String) = when (s) {
    "active" -> "使用中"; "expiring" -> "即将到期"; "expired" -> "已过期"; "pending" -> "待受理"
    "exception" -> "异常"; "refunded" -> "已退订"; else -> s
}

fun selfLabel(s: String) = when (s) {
    "running" -> "运行中"; "rebooting" -> "重启中"; "rebuilding" -> "重置中"; "stopped" -> "已关机"; else -> s
}

/** Power state of a self-operated desktop: a reboot or rebuild lasts a few seconds, an expired one is off. */
fun State.selfStatus(d: J): String = when {
    d.long("_op_until") > System.currentTimeMillis() -> d.str("_op") ?: "running"
    deviceStatus(d) == "expired" -> "stopped"
    else -> "running"
}

private val DISK_CHANNELS = setOf("yd_cloud", "yd_cloud_self", "ty_cloud", "ty_cloud_self")

/** A device as CloudMemberProduct reads it, with status, times, renew packages and disk computed. */
fun State.renderDevice(d: J): J {
    val out = d.public()
    val s = deviceStatus(d)
    val end = d.long("end_time")
    val ch = d.str("api_channel")
    val p = products.firstOrNull { it.int("id") == d.int("product_id") }
    val gb = d.int("data_disk_gb") ?: 0
    val canDisk = s in setOf("active", "expiring") && ch in DISK_CHANNELS
    out["status"] = s; out["display_status"] = s; out["status_text"] = deviceStatusText(s); out["pay_status"] = "paid"
    out["start_time_text"] = timeText(d.long("start_time")); out["end_time_text"] = timeText(end); out["expire_time"] = timeText(end)
    out["create_time_text"] = timeText(d.long("create_time").takeIf { it > 0 } ?: d.long("start_time"))
    out["specs"] = listOfNotNull(d.str("cpu")?.let { "${it}核" }, d.str("memory")?.let { "${it}G" }).joinToString(" ").ifEmpty { null }
    out["data_disk_gb"] = gb.toString(); out["data_disk_text"] = if (gb > 0) "$gb GB" else "无"
    out["can_add_disk"] = canDisk
    out["renew_packages"] = p?.list("packages")?.map { it.toMutableMap().also { k -> k["is_current"] = k.int("id") == d.int("package_id") } }
    out["product"] = p?.let { jmap("id" to it["id"], "name" to it["name"], "open_type" to it["open_type"], "api_channel" to it["api_channel"], "group_id" to it["group_id"]) }
    if (d["alloc_status"] != null) out["alloc_status_text"] = if (d["alloc_status"] == "allocated") "已分配" else "未分配"
    d.objOrNull("yd_info")?.let { y ->
        out["yd_info"] = y.toMutableMap().also {
            it["expire_time"] = timeText(end); it["can_add_disk"] = canDisk; it["data_disk_gb"] = gb
            it["alloc_status"] = d["alloc_status"]; it["can_allocate"] = d["can_allocate"]
            if (ch == "yd_cloud_self") { val ms = selfStatus(d); it["machine_status"] = ms; it["machine_status_text"] = selfLabel(ms) }
        }
    }
    d.objOrNull("ty_cloud_info")?.let { t ->
        out["ty_cloud_info"] = t.toMutableMap().also {
            val cs = if (s == "expired") "stopped" else selfStatus(d)
            it["expire_time"] = timeText(end); it["create_time"] = timeText(d.long("start_time")); it["can_add_disk"] = canDisk
            it["data_disk_gb"] = gb.toString(); it["data_disk_text"] = if (gb > 0) "$gb GB" else "无"
            it["cloud_status"] = cs; it["status"] = cs; it["cloud_status_text"] = selfLabel(cs); it["manage_status"] = "normal"
        }
    }
    return out
}

fun State.device(u: J, id: Int?): J = liveDevices(u).firstOrNull { it.int("id") == id } ?: fail("设备不存在")

private fun Req.selfDevice(family: String): J {
    val d = st.device(user(), needInt("instance_id"))
    if (d.str("api_channel") != family) fail("该设备不支持此操作")
    if (st.deviceStatus(d) == "expired") fail("设备已到期，请续费后使用")
    return d
}

private fun deviceIdOf(d: J): String =
    d.obj("yd_info").str("device_id") ?: d.obj("ty_cloud_info").str("desktop_oid") ?: "dev-${d.str("id")}"

/** Session tokens and a signalling URL made from the request; nothing streams. */
private fun Req.sessionData(deviceId: String, instanceId: Any?): J {
    val token = randomHex(32)
    val access = randomDigits(6)
    msg = "会话已创建"
    return jmap(
        "instance_id" to instanceId, "device" to jmap("device_id" to deviceId),
        "session" to jmap("access_code" to access, "signal_token" to token, "expires_in" to 600),
        "connection" to jmap(
            "signal_ws_url" to "ws://$host/signal/$deviceId",
            "auth_frame" to jmap("type" to "auth", "role" to "viewer", "device_id" to deviceId, "signal_token" to token, "access_code" to access),
        ),
        "ice_config" to jmap("ice_servers" to listOf(jmap("urls" to listOf("stun:${host.substringBefore(':')}:3478")))),
    )
}

private fun State.statusData(d: J): J {
    val s = selfStatus(d)
    val r = renderDevice(d)
    return jmap(
        "device" to jmap("device_id" to deviceIdOf(d), "online" to (s == "running")),
        "machine_status" to s, "machine_status_text" to selfLabel(s), "cloud_status" to s, "cloud_status_text" to selfLabel(s),
        "status" to s, "status_text" to selfLabel(s), "manage_status" to "normal", "handle_status" to "idle",
        "yd_info" to r["yd_info"], "ty_cloud_info" to r["ty_cloud_info"],
    )
}

private fun Router.selfRoutes(prefix: String, family: String) {
    post("member/$prefix/lookup") {
        val d = selfDevice(family)
        jmap("device" to jmap("device_id" to deviceIdOf(d), "online" to (st.selfStatus(d) == "running"), "logged_in" to false))
    }
    post("member/$prefix/session") {
        val d = selfDevice(family)
        val s = st.selfStatus(d)
        if (s != "running") fail("设备${selfLabel(s)}，请稍后再试")
        sessionData(deviceIdOf(d), d.int("id"))
    }
    post("member/$prefix/status") { st.statusData(selfDevice(family)) }
    for ((op, label, ms) in listOf(Triple("reboot", "rebooting", 5_000L), Triple("rebuild", "rebuilding", 10_000L))) {
        post("member/$prefix/$op") {
            val d = selfDevice(family)
            val s = st.selfStatus(d)
            if (s != "running") fail("设备${selfLabel(s)}，请稍后再试")
            d["_op"] = label
            d["_op_until"] = System.currentTimeMillis() + ms
            msg = if (op == "reboot") "已提交重启" else "已提交重置，系统盘将恢复初始状态"
            null
        }
    }
}

/** Days left on the device (at least 1), for disk pricing. */
private fun State.daysLeft(d: J): Long = maxOf(1L, (d.long("end_time") - nowSec() + DAY - 1) / DAY)

private fun Req.diskDevice(): Pair<J, Int> {
    val d = st.device(user(), needInt("instance_id"))
    val add = needInt("add_size")
    val s = st.deviceStatus(d)
    if (d.str("api_channel") !in DISK_CHANNELS) fail("该设备不支持扩容")
    if (s !in setOf("active", "expiring")) fail("设备已到期，请先续费")
    val p = st.products.firstOrNull { it.int("id") == d.int("product_id") } ?: fail("该设备暂不支持扩容")
    st.checkDisk(p, add)
    val max = st.diskRules(p)?.int("max") ?: 500
    if ((d.int("data_disk_gb") ?: 0) + add > max) fail("数据盘总容量不能超过 $max GB")
    return d to add
}

private fun Req.renewQuote(): Triple<J, J, BigDecimal> {
    val d = st.device(user(), needInt("instance_id"))
    if (d.str("_status") == "pending") fail("设备开通中，暂不可续费")
    val p = st.products.firstOrNull { it.int("id") == d.int("product_id") } ?: fail("该设备暂不支持续费")
    val pk = st.pkg(p, needInt("package_id")) ?: fail("请选择续费套餐")
    val days = (pk.int("duration") ?: 30).toLong()
    return Triple(d, pk, money(pk["price"]) + st.diskPrice(p, d.int("data_disk_gb") ?: 0, days))
}

private fun State.newEnd(d: J, days: Int) = maxOf(d.long("end_time"), nowSec()) + days * DAY

private fun checkCloudPay(method: String) { if (method !in setOf("yundou", "wechat", "alipay")) fail("不支持的支付方式：$method") }

private fun State.refundPreview(d: J): J {
    val o = orders.firstOrNull { it.str("order_no") == d.str("order_no") }
    val out = jmap("instance_id" to d.int("id"), "order_no" to d["order_no"], "product_name" to d["product_name"],
        "package_name" to d["package_name"], "pay_method" to o?.get("pay_method"))
    fun no(reason: String) = out.also { it["refundable"] = false; it["reason"] = reason }
    if (o == null || o["pay_status"] != "paid") return no("未找到该设备的已支付订单，无法退订")
    if (o["pay_method"] == "redeem") return no("卡密兑换的设备不支持退订")
    if (o["pay_method"] != "yundou") return no("微信/支付宝订单请联系客服办理退订")
    if (deviceStatus(d) == "expired") return no("设备已到期，无法退订")
    val amount = money(o["total_amount"]).divide(BigDecimal(o.int("quantity") ?: 1), 2, RoundingMode.HALF_UP)
    val cycle = products.firstOrNull { it.int("id") == d.int("product_id") }?.let { pkg(it, d.int("package_id")) }?.int("duration") ?: 30
    val used = maxOf(1L, (nowSec() - d.long("start_time") + DAY - 1) / DAY)
    if (used >= cycle) return no("已超过可退订期限")
    val daily = amount.divide(BigDecimal(cycle), 2, RoundingMode.HALF_UP)
    val refund = (amount - daily * BigDecimal(used)).max(BigDecimal.ZERO)
    return out.also {
        it["refundable"] = true; it["reason"] = ""; it["order_amount"] = amount.fmt(); it["first_day_fee"] = daily.fmt()
        it["cycle_days"] = cycle.toString(); it["used_days"] = used.toString(); it["daily_amount"] = daily.fmt(); it["refund_amount"] = refund.fmt()
        it["formula"] = "退款金额 = 订单金额 ¥${amount.fmt()} - 日均费用 ¥${daily.fmt()} × 已使用 $used 天 = ¥${refund.fmt()}"
    }
}

fun Router.cloudRoutes() {
    get("member/grouped-products/groups") {
        val live = st.liveDevices(user())
        jmap("list" to st.groups.filter { g -> g.strings("channels").any { it.equals("app", true) } }.sortedBy { it.int("sort") }
            .map { g -> g.toMutableMap().also { it["instance_count"] = live.count { d -> d.int("group_id") == g.int("id") } } })
    }
    get("member/grouped-products") {
        val gid = needInt("group_id")
        val tab = str("tab") ?: "all"
        paged(st.liveDevices(user()).filter { (gid == 0 || it.int("group_id") == gid) && (tab == "all" || st.deviceStatus(it) == tab) }
            .sortedByDescending { it.long("id") }) { st.renderDevice(it) }
    }
    get("member/grouped-products/detail") {
        val gid = needInt("group_id")
        val d = st.device(user(), needInt("id"))
        if (gid != 0 && d.int("group_id") != gid) fail("设备不存在")
        st.renderDevice(d)
    }

    post("order/renew/packages") {
        val d = st.device(user(), needInt("instance_id"))
        val p = st.products.firstOrNull { it.int("id") == d.int("product_id") } ?: fail("该设备暂不支持续费")
        jmap("packages" to p.list("packages").map { it.toMutableMap().also { k -> k["is_current"] = k.int("id") == d.int("package_id") } })
    }
    post("order/renew/preview-price") {
        val (d, pk, amount) = renewQuote()
        val end = st.newEnd(d, pk.int("duration") ?: 30)
        jmap("amount" to amount.fmt(), "price" to amount.fmt(), "new_end_time" to end, "new_end_time_text" to timeText(end),
            "price_detail" to jmap("package_price" to money(pk["price"]).fmt(), "disk_price" to (amount - money(pk["price"])).fmt(), "days" to pk.int("duration")),
            "pay_methods" to jmap("wechat" to true, "alipay" to true, "yundou" to true))
    }
    post("order/renew/checkout") {
        val u = user()
        val (d, pk, amount) = renewQuote()
        val method = need("pay_method").also { checkCloudPay(it) }
        val o = st.newOrder(u, "renew", "续费·${d.str("product_name")}", pk.str("name"), amount, BigDecimal.ZERO,
            jmap("instance_id" to d.long("id"), "product_id" to d.int("product_id"), "package_id" to pk.int("id"), "days" to pk.int("duration")))
        st.pay(u, o, method, str("pay_channel"))
        msg = if (o["pay_status"] == "paid") "续费成功" else "订单已创建，请完成支付"
        checkoutData(o)
    }
    post("member/yd-disk/preview-price") {
        val (d, add) = diskDevice()
        val days = st.daysLeft(d)
        val amount = st.diskPrice(st.products.firstOrNull { it.int("id") == d.int("product_id") }, add, days)
        jmap("amount" to amount.fmt(), "price" to amount.fmt(), "new_end_time" to d.long("end_time"), "new_end_time_text" to timeText(d.long("end_time")),
            "price_detail" to jmap("add_size" to add, "remaining_days" to days, "total_disk_gb" to (d.int("data_disk_gb") ?: 0) + add),
            "pay_methods" to jmap("wechat" to true, "alipay" to true, "yundou" to true))
    }
    post("member/yd-disk/checkout") {
        val u = user()
        val (d, add) = diskDevice()
        val method = need("pay_method").also { checkCloudPay(it) }
        val amount = st.diskPrice(st.products.firstOrNull { it.int("id") == d.int("product_id") }, add, st.daysLeft(d))
        val o = st.newOrder(u, "disk", "扩容·${d.str("product_name")}", "数据盘 +$add GB", amount, BigDecimal.ZERO,
            jmap("instance_id" to d.long("id"), "product_id" to d.int("product_id"), "add_size" to add))
        st.pay(u, o, method, str("pay_channel"))
        msg = if (o["pay_status"] == "paid") "扩容成功" else "订单已创建，请完成支付"
        checkoutData(o)
    }
    get("refund/preview") { st.refundPreview(st.device(user(), needInt("instance_id"))) }
    post("refund/apply") {
        val u = user()
        val d = st.device(u, needInt("instance_id"))
        val pv = st.refundPreview(d)
        if (pv["refundable"] != true) fail(pv.str("reason") ?: "该设备不可退订")
        val amount = money(pv["refund_amount"])
        st.changeBalance(u, amount, 3, "退款", "退订 ${d.str("product_name")}", d.str("order_no"))
        d["_status"] = "refunded"
        st.orders.firstOrNull { it.str("order_no") == d.str("order_no") }?.let { o ->
            if (st.devices.none { it.str("order_no") == o.str("order_no") && it.str("_status") != "refunded" }) o["pay_status"] = "refunded"
        }
        val rec = jmap("record_id" to st.nextId(st.refunds), "id" to st.nextId(st.refunds), "owner_id" to st.uid(u), "instance_id" to d.int("id"),
            "refund_amount" to amount.fmt(), "refund_status" to 2, "refund_status_text" to "已退款")
        st.refunds += rec
        msg = "退订成功，¥${amount.fmt()} 已退回云豆余额"
        rec.public().also { it.remove("id"); it.remove("instance_id") }
    }

    post("member/yd-rename") {
        val d = st.device(user(), needInt("instance_id"))
        if (d.str("api_channel").orEmpty().startsWith("ty_")) fail("该设备不支持此操作")
        val name = need("machine_name").also { if (it.length > 30) fail("名称不能超过 30 个字") }
        d["machine_name"] = name
        d.objOrNull("yd_info")?.set("machine_name", name)
        msg = "修改成功"
        jmap("machine_name" to name)
    }
    post("member/ty-rename") {
        val d = st.device(user(), needInt("instance_id"))
        val t = d.objOrNull("ty_cloud_info") ?: fail("该设备不支持此操作")
        val name = need("nickname").also { if (it.length > 30) fail("名称不能超过 30 个字") }
        t["nickname"] = name
        msg = "修改成功"
        jmap("nickname" to name, "machine_name" to name)
    }

    get("member/yd-accounts") { val u = user(); paged(st.ydAccounts.filter { it.long("owner_id") == st.uid(u) }) { it.public() } }
    post("member/yd-accounts/create") {
        val u = user()
        val count = int("count") ?: 1
        val type = need("activation_type")
        if (count !in 1..10) fail("一次最多创建 10 个账号")
        val mail = str("mail")?.trim()?.takeIf { it.isNotEmpty() }?.also { if (!EMAIL.matches(it)) fail("邮箱格式不正确") }
        val mobile = str("mobile")?.trim()?.takeIf { it.isNotEmpty() }?.also { if (!Regex("^1[3-9]\\d{9}$").matches(it)) fail("手机号格式不正确") }
        val mine = st.ydAccounts.count { it.long("owner_id") == st.uid(u) }
        if (mine + count > 20) fail("账号数量已达上限（20 个）")
        repeat(count) { i ->
            val n = "sm${st.uid(u)}_%02d".format(mine + i + 1)
            st.ydAccounts += jmap("id" to st.nextId(st.ydAccounts, 501), "owner_id" to st.uid(u), "yd_user_id" to "ydu_" + randomHex(6),
                "user_name" to n, "login_name" to n, "account" to n, "password" to "Yd@" + randomHex(6), "mobile" to mobile, "mail" to mail,
                "description" to if (type == "0") "绑定已有账号" else "新开通账号", "create_time_text" to timeText(nowSec()))
        }
        msg = "已创建 $count 个账号"; null
    }
    post("member/yd-allocate") {
        val u = user()
        val d = st.device(u, needInt("instance_id"))
        if (d.str("api_channel") != "yd_cloud") fail("该设备无需分配账号")
        if (d["can_allocate"] != true) fail("该云电脑已分配账号")
        val yid = need("yd_user_id")
        val acc = st.ydAccounts.firstOrNull { it.long("owner_id") == st.uid(u) && (it.str("yd_user_id") == yid || it.str("id") == yid) }
            ?: fail("移动云账号不存在")
        d["can_allocate"] = false; d["alloc_status"] = "allocated"
        d.obj("yd_info").also { d["yd_info"] = it }.apply {
            put("yd_user_id", acc["yd_user_id"]); put("bound_user_name", acc["user_name"]); put("yd_account", acc["login_name"])
        }
        msg = "分配成功"; null
    }
    get("member/yd-phone-accounts") { val u = user(); paged(st.ydPhoneAccounts.filter { it.long("owner_id") == st.uid(u) }) { it.public() } }
    post("member/yd-phone-accounts/create") {
        val u = user()
        val p = st.product(needInt("product_id"))?.takeIf { it["api_channel"] == "yd_phone" } ?: fail("云手机商品不存在")
        val email = need("email").also { if (!EMAIL.matches(it)) fail("邮箱格式不正确") }
        val n = st.ydPhoneAccounts.count { it.long("owner_id") == st.uid(u) } + 1
        st.ydPhoneAccounts += jmap("id" to st.nextId(st.ydPhoneAccounts, 601), "owner_id" to st.uid(u), "name" to "云手机账号$n",
            "user_account" to "ydp_${st.uid(u)}_" + randomHex(4), "email" to email, "user_id" to "ydpu_" + randomHex(6),
            "pool_id" to p["pool_id"], "create_time_text" to timeText(nowSec()))
        msg = "账号已创建"; null
    }
    post("member/yd-phone-assign") {
        val u = user()
        val d = st.device(u, needInt("instance_id"))
        val info = d.objOrNull("yd_phone_info") ?: fail("该设备不是云手机")
        val acc = st.ydPhoneAccounts.firstOrNull { it.long("owner_id") == st.uid(u) && it.int("id") == needInt("phone_account_id") }
            ?: fail("云手机账号不存在")
        info["phone_account_id"] = acc["id"]; info["user_account"] = acc["user_account"]
        msg = "分配成功"; null
    }
    selfRoutes("yd-self", "yd_cloud_self")
    selfRoutes("ty-self", "ty_cloud_self")

    get("member/ty-accounts") { val u = user(); paged(st.tyAccounts.filter { it.long("owner_id") == st.uid(u) }) { it.public() } }
    post("member/ty-accounts/create") {
        val u = user()
        val email = need("email").also { if (!EMAIL.matches(it)) fail("邮箱格式不正确") }
        if (st.tyAccounts.any { it.long("owner_id") == st.uid(u) && it.str("email").equals(email, true) }) fail("该邮箱已提交开通")
        val n = st.tyAccounts.count { it.long("owner_id") == st.uid(u) } + 1
        st.tyAccounts += jmap("id" to st.nextId(st.tyAccounts, 701), "owner_id" to st.uid(u), "user_account" to "ty_${st.uid(u)}_%02d".format(n),
            "email" to email, "create_time_text" to timeText(nowSec()), "pub_user_oid" to "", "region_id" to "cn-gz-1")
        msg = "已提交开通，同步后可用"
        jmap("submitted" to 1)
    }
    post("member/ty-accounts/sync") {
        val u = user()
        val pending = st.tyAccounts.filter { it.long("owner_id") == st.uid(u) && it.str("pub_user_oid").isNullOrBlank() }
        pending.forEach { it["pub_user_oid"] = "pu-" + randomHex(8) }
        msg = if (pending.isEmpty()) "账号已是最新" else "已同步 ${pending.size} 个账号"
        jmap("submitted" to pending.size)
    }

    get("ty_manual/products.php") { paged(st.tyManualProducts.filter { it["on_sale"] != false }) { it.public() } }
    post("ty_manual/purchase.php") { tyManual("yundou", null) }
    post("ty_manual/create_alipay_order.php") { tyManual("alipay", "app") }
    post("ty_manual/create_wx_order.php") { tyManual("wechat", str("wechat_pay_type") ?: "app") }

    get("ty/resource_pools.php") { user(); jmap("list" to st.tyLegacy.list("resource_pools")) }
    for (k in listOf("orgs", "subnets", "images")) {
        get(if (k == "orgs") "ty/orgs.php" else "ty/${k}_by_zone.php") {
            user()
            val z = need("ty_zone_id")
            jmap("list" to st.tyLegacy.list(k).filter { it.str("ty_zone_id") == z })
        }
    }
    get("ty/desktop_products.php") { user(); jmap("list" to st.tyLegacy.list("desktop_products")) }
    get("ty/member_ty_user_status.php") {
        val u = user()
        val org = need("org_oid")
        val mine = u.list("ty_users").firstOrNull { it.str("ty_zone_id") == need("ty_zone_id") }
        val ctcc = !u.str("ctcc_account").isNullOrBlank() && !u.str("ctcc_email").isNullOrBlank()
        jmap("ctcc_profile_ready" to ctcc, "can_open_desktop" to (ctcc && mine?.str("org_oid") == org), "need_call_create_user" to (mine == null),
            "pub_user_oid_ready" to (mine != null), "org_match" to (mine?.str("org_oid") == org), "org_mismatch" to (mine != null && mine.str("org_oid") != org))
    }
    post("ty/create_user_v3.php") {
        val u = user()
        val z = need("ty_zone_id")
        val org = need("org_oid")
        if (u.str("ctcc_account").isNullOrBlank() || u.str("ctcc_email").isNullOrBlank()) fail("请先完善天翼云账号信息")
        if (st.tyLegacy.list("resource_pools").none { it.str("ty_zone_id") == z }) fail("资源池不存在")
        if (st.tyLegacy.list("orgs").none { it.str("ty_zone_id") == z && it.str("org_oid") == org }) fail("组织不存在")
        val mine = u.list("ty_users").firstOrNull { it.str("ty_zone_id") == z }
        if (mine != null) {
            msg = "用户已存在"
            return@post jmap("pub_user_oid_ready" to true, "already_exists" to true, "duplicate" to (mine.str("org_oid") == org))
        }
        u.objs("ty_users") += jmap("ty_zone_id" to z, "org_oid" to org, "pub_user_oid" to "pu-" + randomHex(8), "user_name" to (str("user_name") ?: u.str("ctcc_account")))
        msg = "用户创建成功"
        jmap("pub_user_oid_ready" to true, "already_exists" to false, "duplicate" to false)
    }
    post("ty/create_desktop_v3.php") {
        val u = user()
        val z = need("ty_zone_id")
        u.list("ty_users").firstOrNull { it.str("ty_zone_id") == z } ?: fail("请先创建天翼云用户")
        val pool = st.tyLegacy.list("resource_pools").firstOrNull { it.str("ty_zone_id") == z } ?: fail("资源池不存在")
        val prod = st.tyLegacy.list("desktop_products").firstOrNull { it.int("ty_desktop_product_id") == needInt("ty_desktop_product_id") } ?: fail("桌面产品不存在")
        val plan = prod.list("plans").firstOrNull { it.int("id") == needInt("plan_id") } ?: fail("请选择套餐")
        val image = st.tyLegacy.list("images").firstOrNull { it.str("ty_zone_id") == z && it.str("image_oid") == need("image_oid") } ?: fail("镜像不存在")
        st.tyLegacy.list("subnets").firstOrNull { it.str("ty_zone_id") == z && it.str("subnet_oid") == need("subnet_oid") } ?: fail("子网不存在")
        val o = st.newOrder(u, "ty_desktop", prod.str("name")!!, plan.str("title"), money(plan["price"]), BigDecimal.ZERO, jmap(
            "quantity" to 1, "days" to (plan.int("days") ?: 30), "group_id" to prod.int("group_id"), "open_type" to "api",
            "api_channel" to "ty_cloud", "cpu" to prod["cpu"], "memory" to prod["memory"], "zone_name" to pool["zone_name"], "image_name" to image["image_name"]))
        st.pay(u, o, "yundou", null)
        msg = "桌面创建成功"; null
    }

    get("free-trial/info") { user(); st.freeTrial.public().also { it["machines"] = st.freeTrial.list("machines").map { m -> m.public() } } }
    post("free-trial/desk/lookup") {
        user()
        val m = trialMachine()
        jmap("device" to jmap("device_id" to m["machine_id"], "online" to true, "logged_in" to (m.long("_until") > nowSec())))
    }
    post("free-trial/desk/session") {
        val u = user()
        if (st.freeTrial["enabled"] != true) fail("免费体验暂未开放")
        val m = trialMachine()
        if (m.long("_until") > nowSec() && m.long("_holder") != st.uid(u)) fail("该体验机正在被使用，请稍后再试或选择其他体验机")
        m["_holder"] = st.uid(u)
        m["_until"] = nowSec() + (st.freeTrial.int("trial_minutes") ?: 30) * 60L
        sessionData(m.str("machine_id")!!, m.int("instance_id"))
    }
    post("free-trial/status") {
        user()
        val m = trialMachine()
        jmap("device" to jmap("device_id" to m.str("machine_id"), "online" to true), "machine_status" to "running", "machine_status_text" to "运行中",
            "status" to "running", "status_text" to "运行中", "handle_status" to if (m.long("_until") > nowSec()) "busy" else "idle")
    }
}

private fun Req.trialMachine(): J {
    val mid = str("machine_id")?.trim()?.takeIf { it.isNotEmpty() }
    val id = int("id")
    return st.freeTrial.list("machines").firstOrNull { if (mid != null) it.str("machine_id") == mid else it.int("id") == id }
        ?: fail("体验机不存在")
}

/** Manual TY order: balance pays and delivers, Alipay/WeChat leave it unpaid with a pay string. */
private fun Req.tyManual(method: String, channel: String?): J {
    val u = user()
    val p = st.tyManualProducts.firstOrNull { it.int("id") == needInt("manual_product_id") } ?: fail("商品不存在或已下架")
    val plan = p.list("plans").firstOrNull { it.int("id") == needInt("manual_plan_id") } ?: fail("请选择套餐")
    val pool = p.list("manual_resource_pools").firstOrNull { it.int("id") == needInt("manual_pool_id") } ?: fail("请选择资源池")
    val os = p.list("operating_systems").firstOrNull { it.int("id") == needInt("manual_os_id") } ?: fail("请选择操作系统")
    val email = need("ty_account_email").also { if (!EMAIL.matches(it)) fail("天翼云账号邮箱格式不正确") }
    val qty = int("quantity") ?: 1
    if (qty !in 1..99) fail("购买数量需为 1-99")
    val o = st.newOrder(u, "ty_manual", p.str("name")!!, plan.str("plan_name"), money(plan["price_yuan"]) * BigDecimal(qty), BigDecimal.ZERO, jmap(
        "quantity" to qty, "days" to (plan.int("days") ?: 30), "group_id" to (p.int("group_id") ?: 2), "open_type" to "manual",
        "api_channel" to "ty_manual", "cpu" to p["cpu"], "memory" to p["memory"], "zone_name" to (pool["pool_name"] ?: pool["name"]),
        "image_name" to (os["os_name"] ?: os["name"]), "ty_account_email" to email))
    st.pay(u, o, method, channel)
    msg = if (o["pay_status"] == "paid") "购买成功，工作人员将尽快为您开通" else "订单已创建，请完成支付"
    return jmap("order_no" to o["order_no"], "order_str" to o["order_str"], "pay_params" to o["pay_params"], "pay_status" to o["pay_status"])
}
