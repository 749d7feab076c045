/*
 * Serves the mall, order, redeem, recharge and cloud-bean-shop endpoints from the in-memory State,
 * turning request fields into quotes, orders and devices, and failing with ApiError messages that
 * the app shows.
 */
package stubs.backend

import java.math.BigDecimal
import java.math.RoundingMode

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

fun payMethodText(m: String?) = when (m) {
    "yundou", "balance" -> "云豆余额"; "wechat" -> "微信支付"; "alipay" -> "支付宝"; "redeem" -> "卡密兑换"; else -> m
}
fun payStatusText(s: String?) = when (s) {
    "paid" -> "已付款"; "unpaid" -> "待付款"; "refunded" -> "已退款"; "refunding" -> "退款中"; "closed" -> "已关闭"; else -> s
}

/** Price of [qty] x package plus an extra data disk, before any coupon. */
class Quote(val p: J, val pk: J, val qty: Int, val disk: Int, val original: BigDecimal, val discount: BigDecimal, val coupon: String?)

/** Price of [gb] GB of data disk for [days] days: disk_price_per_gb per 30 days, whole months rounded up. */
fun State.diskPrice(p: J?, gb: Int, days: Long): BigDecimal =
    money(p?.str("disk_price_per_gb") ?: "0.30") * BigDecimal(gb) * BigDecimal(maxOf(1L, (days + 29) / 30))

fun State.diskRules(p: J): J? = p.objOrNull("disk_rules") ?: p.obj("yd_options").objOrNull("disk_rules")

fun State.checkDisk(p: J, gb: Int) {
    val r = diskRules(p)?.takeIf { it["enabled"] != false } ?: fail("该商品不支持数据盘")
    val min = r.int("min") ?: 10
    val max = r.int("max") ?: 500
    val step = r.int("step") ?: 10
    if (gb !in min..max || gb % step != 0) fail("数据盘容量需为 $min-$max GB，且为 $step GB 的整数倍")
}

/** Discount of coupon [code] on [amount], or an error the app shows. */
fun State.couponDiscount(u: J?, code: String, amount: BigDecimal, productId: Int?): BigDecimal {
    val c = coupons.firstOrNull { it.str("code").equals(code.trim(), ignoreCase = true) } ?: fail("优惠券不存在")
    if (c.long("expire_time") in 1 until nowSec()) fail("优惠券已过期")
    if (u != null && c.list("used_by").any { it.long("id") == uid(u) }) fail("该优惠券已使用")
    val ids = (c["product_ids"] as? List<*>)?.map { (it as Number).toInt() }
    if (ids != null && productId != null && productId !in ids) fail("该优惠券不适用于此商品")
    val min = money(c["min_amount"])
    if (amount < min) fail("订单满 ${min.fmt()} 元可用")
    val d = when (c.str("type")) {
        "percent" -> (amount * (BigDecimal(100) - money(c["value"])) / BigDecimal(100)).setScale(2, RoundingMode.HALF_UP)
            .min(c["max_discount"]?.let { money(it) } ?: amount)
        else -> money(c["value"])
    }
    return d.min(amount)
}

fun Req.quote(u: J?): Quote {
    val p = st.product(needInt("product_id")) ?: fail("商品不存在或已下架")
    val pk = st.pkg(p, needInt("package_id")) ?: fail("请选择套餐")
    val qty = int("quantity") ?: 1
    val max = if (p.str("api_channel") == "yd_phone") 50 else 99
    if (qty !in 1..max) fail("购买数量需为 1-$max")
    val disk = int("extra_data_disk_gb") ?: 0
    if (disk > 0) st.checkDisk(p, disk)
    val unit = money(pk["price"]) + st.diskPrice(p, disk, (pk.int("duration") ?: 30).toLong())
    val original = unit * BigDecimal(qty)
    val code = str("coupon_code")?.trim()?.takeIf { it.isNotEmpty() }
    val discount = code?.let { st.couponDiscount(u, it, original, p.int("id")) } ?: BigDecimal.ZERO
    return Quote(p, pk, qty, disk, original, discount, code)
}

fun State.checkPayMethod(p: J, method: String) {
    if (method !in setOf("yundou", "wechat", "alipay")) fail("不支持的支付方式：$method")
    val m = p.objOrNull("pay_methods") ?: return
    if (m[method] == false) fail("该商品不支持${payMethodText(method)}")
}

/** Zone and image (YD), region and image (TY) and required custom fields, as checkout and redeem need them. */
/** Zone/image choices, and (for orders, not redeem, which sends order fields only for manual cards) the custom fields. */
fun Req.checkSelection(p: J, fields: Boolean = true) {
    val ch = p.str("api_channel").orEmpty()
    val zones = p.obj("yd_options").list("zone_codes")
    if (ch.startsWith("yd_cloud") && zones.isNotEmpty()) {
        val z = zones.firstOrNull { it.str("zone_code") == str("zone_code") } ?: fail("请选择区域")
        val images = z.list("image_codes")
        if (images.isNotEmpty() && images.none { it.str("image_code") == str("image_code") }) fail("请选择镜像")
    }
    val regions = p.obj("ty_options").list("region_ids")
    if (ch.startsWith("ty_cloud") && regions.isNotEmpty()) {
        val r = regions.firstOrNull { it.str("code") == str("region_id") } ?: fail("请选择地域")
        val images = r.list("images")
        if (images.isNotEmpty() && images.none { it.str("image_oid") == str("image_oid") }) fail("请选择镜像")
    }
    @Suppress("UNCHECKED_CAST")
    val sent = (json?.get("custom_fields") as? List<J>).orEmpty()
    for (f in if (fields) p.list("custom_fields") else emptyList()) {
        val v = sent.firstOrNull { it.str("field_id") == f.str("field_id") }?.str("value")?.trim().orEmpty()
        if (f.bool("required") && v.isEmpty()) fail("请填写${f.str("label")}")
        if (v.isNotEmpty() && f.str("field_type") == "email" && !EMAIL.matches(v)) fail("${f.str("label")}格式不正确")
    }
}

fun checkoutData(o: J): J = jmap(
    "order_no" to o["order_no"], "out_trade_no" to o["out_trade_no"], "amount" to o["total_amount"],
    "total_amount" to o["total_amount"], "pay_status" to o["pay_status"], "pay_method" to o["pay_method"],
    "pay_channel" to o["pay_channel"], "order_str" to o["order_str"], "pay_params" to o["pay_params"],
)

fun State.orderItem(o: J): J {
    val status = o.str("pay_status")
    return jmap(
        "order_no" to o["order_no"], "pay_status" to status, "status_text" to payStatusText(status),
        "final_amount" to o["total_amount"], "total_amount" to o["total_amount"], "amount" to o["total_amount"],
        "original_amount" to o["original_amount"], "create_time" to o["create_time"], "create_time_text" to o["create_time_text"],
        "has_coupon" to (o["coupon_code"] != null), "coupon_code" to o["coupon_code"],
        "product_name" to o["product_name"], "package_name" to o["package_name"],
        "items" to listOf(jmap("product_name" to o["product_name"], "package_name" to o["package_name"], "status" to status, "status_text" to payStatusText(status))),
    )
}

fun Router.mallRoutes() {
    get("product/groups") {
        val ct = str("client_type") ?: "app"
        jmap("list" to st.groups.filter { g -> g.strings("channels").any { it.equals(ct, true) } }.sortedBy { it.int("sort") })
    }
    get("product/list") {
        val gid = int("group_id")
        val list = st.products.filter { it["on_sale"] != false && (gid == null || gid == 0 || it.int("group_id") == gid) }
        jmap("list" to list.map { it.public() }, "total" to list.size, "pagination" to jmap("page" to 1, "page_size" to list.size, "total" to list.size, "has_more" to false))
    }
    get("product/detail") { (st.product(needInt("product_id")) ?: fail("商品不存在或已下架")).public() }
    get("promo/current") {
        user()
        val pr = st.site.objOrNull("promo") ?: return@get NoData
        pr.toMutableMap().also {
            it["items"] = pr.list("items").mapNotNull { i ->
                val p = st.product(i.int("product_id")) ?: return@mapNotNull null
                jmap("group_id" to p.int("group_id"), "product_group_id" to p.int("group_id"), "product" to p.public(),
                    "package" to st.pkg(p, i.int("package_id")), "marketing_text" to i["marketing_text"])
            }
        }
    }
    post("coupon/validate") {
        val u = user()
        val code = need("code")
        @Suppress("UNCHECKED_CAST")
        val items = (json?.get("items") as? List<J>).orEmpty()
        val pid = items.firstOrNull()?.int("product_id")
        val amount = str("original_amount")?.let { money(it) } ?: items.sumOf { i ->
            val p = st.product(i.int("product_id")) ?: fail("商品不存在或已下架")
            money(st.pkg(p, i.int("package_id"))?.get("price")) * BigDecimal(i.int("quantity") ?: 1)
        }
        val d = st.couponDiscount(u, code, amount, pid)
        val c = st.coupons.first { it.str("code").equals(code.trim(), true) }
        msg = "优惠券可用"
        jmap("code" to c["code"], "discount_text" to c["discount_text"], "discount_amount" to d.fmt(), "final_amount" to (amount - d).fmt())
    }
    post("product/preview-price") {
        val q = quote(userOrNull())
        val total = (q.original - q.discount).fmt()
        jmap("amount" to total, "total_amount" to total, "original_amount" to q.original.fmt(), "discount_amount" to q.discount.fmt())
    }
    post("order/checkout") {
        val u = user()
        val q = quote(u)
        val method = need("pay_method")
        st.checkPayMethod(q.p, method)
        checkSelection(q.p)
        if (u.bool("realname_required") && !u.bool("realname_verified")) fail("根据相关规定，购买前请先完成实名认证")
        val o = st.newOrder(u, "new", q.p.str("name")!!, q.pk.str("name"), q.original, q.discount, jmap(
            "product_id" to q.p.int("id"), "package_id" to q.pk.int("id"), "quantity" to q.qty, "coupon_code" to q.coupon,
            "zone_code" to str("zone_code"), "image_code" to str("image_code"), "region_id" to str("region_id"),
            "image_oid" to str("image_oid"), "extra_data_disk_gb" to q.disk, "custom_fields" to json?.get("custom_fields"),
        ))
        st.pay(u, o, method, str("pay_channel"))
        msg = if (o["pay_status"] == "paid") "支付成功" else "订单已创建，请完成支付"
        checkoutData(o)
    }
    post("order/pay") {
        val u = user()
        val o = st.order(u, need("order_no"))
        if (o["pay_status"] == "refunded" || o["pay_status"] == "closed") fail("订单已${payStatusText(o.str("pay_status"))}")
        val method = need("pay_method")
        st.product(o.int("product_id"))?.let { st.checkPayMethod(it, method) }
        st.pay(u, o, method, str("pay_channel"))
        msg = if (o["pay_status"] == "paid") "支付成功" else "请完成支付"
        checkoutData(o)
    }
    get("order/query") {
        val o = st.order(user(), need("order_no"))
        val paid = o["pay_status"] == "paid"
        jmap("order_no" to o["order_no"], "out_trade_no" to o["out_trade_no"], "total_amount" to o["total_amount"],
            "pay_method" to o["pay_method"], "pay_method_text" to payMethodText(o.str("pay_method")), "pay_channel" to o["pay_channel"],
            "pay_status" to o["pay_status"], "pay_status_text" to payStatusText(o.str("pay_status")), "synced" to paid, "fulfilled" to if (paid) 1 else 0)
    }
    get("order/list") {
        val u = user()
        val status = str("pay_status")?.trim()?.takeIf { it.isNotEmpty() }
        paged(st.orders.filter { it.long("owner_id") == st.uid(u) && (status == null || it.str("pay_status") == status) }
            .sortedByDescending { it.long("create_time") }) { st.orderItem(it) }
    }
    get("order/detail") {
        val u = user()
        val o = st.order(u, need("order_no"))
        val ids = (o["instance_ids"] as? List<*>)?.map { (it as Number).toLong() }.orEmpty() + listOfNotNull(o["instance_id"]?.let { (it as Number).toLong() })
        st.orderItem(o).also {
            it["pay_method"] = o["pay_method"]; it["pay_method_text"] = payMethodText(o.str("pay_method"))
            it["pay_channel"] = o["pay_channel"]; it["pay_channel_text"] = if (o["pay_channel"] == "app") "App" else o["pay_channel"]
            if (o["coupon_code"] != null) {
                it["coupon_type_text"] = st.coupons.firstOrNull { c -> c["code"] == o["coupon_code"] }?.get("discount_text")
                it["coupon_discount"] = o["discount_amount"]; it["coupon_discount_text"] = "-¥${o["discount_amount"]}"
            }
            it["instances"] = st.devices.filter { d -> d.long("id") in ids }.map { d ->
                val s = st.deviceStatus(d)
                jmap("status" to s, "status_text" to deviceStatusText(s), "product_name" to d["product_name"], "package_name" to d["package_name"],
                    "name" to d.str("machine_name")?.takeIf { n -> n.isNotEmpty() })
            }
        }
    }

    get("redeem/validate") {
        user()
        val (c, p, pk) = redeemCode()
        val ch = p.str("api_channel").orEmpty()
        val needSelect = (ch.startsWith("yd_cloud") && p.obj("yd_options").list("zone_codes").isNotEmpty()) ||
            (ch.startsWith("ty_cloud") && p.obj("ty_options").list("region_ids").isNotEmpty())
        msg = "卡密有效"
        jmap("code" to c["code"], "open_type" to p["open_type"], "api_channel" to p["api_channel"],
            "need_select" to needSelect, "product" to jmap("name" to p["name"], "title" to p["name"], "notice" to p["notice"],
                "description" to p["description"], "img" to "{host}/static/cover-product-${p.str("id")}.png"), "package" to pk,
            "manual_params" to p["manual_params"], "custom_fields" to p["custom_fields"], "yd_options" to p["yd_options"], "ty_options" to p["ty_options"])
    }
    post("redeem/exchange") {
        val u = user()
        val (c, p, pk) = redeemCode()
        checkSelection(p, fields = false)
        val price = money(pk["price"])
        val o = st.newOrder(u, "redeem", p.str("name")!!, pk.str("name"), price, price, jmap(
            "product_id" to p.int("id"), "package_id" to pk.int("id"), "quantity" to 1, "pay_method" to "redeem",
            "zone_code" to str("zone_code"), "image_code" to str("image_code"), "region_id" to str("region_id"),
            "image_oid" to str("image_oid"), "custom_fields" to json?.get("custom_fields"), "redeem_code" to c["code"],
        ))
        st.fulfil(o)
        c["used_by"] = st.uid(u); c["used_at"] = timeText(nowSec())
        msg = "兑换成功"
        jmap("order_no" to o["order_no"], "open_type" to p["open_type"], "instances" to st.devices
            .filter { d -> d["order_no"] == o["order_no"] }
            .map { d -> st.deviceStatus(d).let { s -> jmap("status" to s, "status_text" to deviceStatusText(s)) } })
    }

    get("pay/recharge-config") { st.recharge.toMutableMap().also { it["gift_tiers"] = st.recharge.list("tiers") } }
    get("pay/recharge-gift-tiers") { jmap("gift_tiers" to st.recharge.list("tiers")) }
    post("pay/create-recharge-order") {
        val u = user()
        val amount = money(need("amount"))
        val min = money(st.recharge["min_amount"])
        if (amount < min) fail("充值金额不能低于 ${min.fmt()} 元")
        if (amount > BigDecimal(50000)) fail("单笔充值不能超过 50000 元")
        val tier = int("tier_id")?.let { id -> st.recharge.list("tiers").firstOrNull { it.int("tier_id") == id } ?: fail("充值档位不存在") }
        if (tier != null && money(tier["recharge_amount"]).compareTo(amount) != 0) fail("充值金额与档位不符")
        val out = st.newOrderNo("RC")
        val r = jmap("out_trade_no" to out, "owner_id" to st.uid(u), "amount" to amount.fmt(), "tier_id" to tier?.int("tier_id"),
            "pay_channel" to str("pay_channel"), "status" to "unpaid", "created_at" to timeText(nowSec()))
        // The order string and pay parameters come from State's alipayOrderStr and wechatParams.
        // Their signatures are not ones Alipay or WeChat Pay would accept, so the recharge order
        // only gets data shaped like what a real provider returns.
        when (str("pay_channel")) {
            "alipay_app" -> r["order_str"] = st.alipayOrderStr(out, amount.fmt(), str("description") ?: "云豆充值")
            "wechat_app" -> r["pay_params"] = st.wechatParams(out)
            else -> fail("请选择支付方式")
        }
        st.rechargeOrders += r
        jmap("out_trade_no" to out, "order_str" to r["order_str"], "pay_params" to r["pay_params"])
    }
    post("pay/query-recharge-order") {
        val u = user()
        val r = st.rechargeOrders.firstOrNull { it.str("out_trade_no") == need("out_trade_no") && it.long("owner_id") == st.uid(u) }
            ?: fail("充值订单不存在")
        val paid = r["status"] == "paid"
        jmap("paid" to paid, "is_paid" to paid, "status" to r["status"], "pay_status" to r["status"],
            "trade_status" to if (paid) "TRADE_SUCCESS" else "WAIT_BUYER_PAY", "order_status" to r["status"])
    }

    get("cloud-bean-shop/info") {
        val u = user()
        val w = st.site.obj("agreements").obj("withdrawal")
        alipayOf(u).also { it["cloud_beans"] = u.str("cloud_beans") ?: "0"; it["withdrawal_title"] = w["title"]; it["withdrawal_content"] = w["content"] }
    }
    get("cloud-bean-shop/alipay") { alipayOf(user()) }
    get("cloud-bean-shop/products") {
        paged(st.beanProducts.filter { it["on_sale"] != false }.sortedByDescending { it.str("listed_at") }) {
            it.public().also { p -> p["listed_at_text"] = p.str("listed_at")?.take(10) }
        }
    }
    post("cloud-bean-shop/purchase") {
        val u = user()
        val p = st.beanProducts.firstOrNull { it.int("id") == needInt("product_id") && it["on_sale"] != false } ?: fail("商品不存在或已下架")
        val price = p.long("price_beans")
        val beans = u.long("cloud_beans")
        if (p.containsKey("stock") && p.long("stock") <= 0) fail("商品已售罄")
        if (beans < price) fail("云小豆不足")
        if (p.containsKey("stock")) p["stock"] = p.long("stock") - 1
        u["cloud_beans"] = (beans - price).toString()
        val codes = listOf((1..4).joinToString("-") { randomHex(4).uppercase() })
        val sn = st.newOrderNo("CB")
        st.beanOrders += jmap("order_id" to st.nextId(st.beanOrders), "id" to st.nextId(st.beanOrders), "owner_id" to st.uid(u),
            "order_sn" to sn, "created_at" to timeText(nowSec()), "total_beans" to price.toString(),
            "items" to listOf(jmap("product_name" to p["name"], "quantity" to 1, "codes" to codes)))
        msg = "兑换成功"
        jmap("order_sn" to sn, "codes" to codes, "remaining_cloud_beans" to u["cloud_beans"])
    }
    get("cloud-bean-shop/orders") { val u = user(); paged(st.beanOrders.filter { it.long("owner_id") == st.uid(u) }.reversed(), "orders") { it.public() } }
    post("cloud-bean-shop/withdraw") {
        val u = user()
        val amount = needInt("beans_amount")
        val min = st.site.int("withdraw_min_beans") ?: 100
        if (amount < min) fail("最低提现 $min 云小豆")
        if (amount > u.long("cloud_beans")) fail("云小豆余额不足")
        str("alipay_account")?.trim()?.takeIf { it.isNotEmpty() }?.let { u["alipay_account"] = it }
        str("alipay_name")?.trim()?.takeIf { it.isNotEmpty() }?.let { u["alipay_name"] = it }
        if (u.str("alipay_account").isNullOrBlank() || u.str("alipay_name").isNullOrBlank()) fail("请填写支付宝账号和姓名")
        u["cloud_beans"] = (u.long("cloud_beans") - amount).toString()
        st.withdrawals += jmap("owner_id" to st.uid(u), "beans_amount" to amount.toString(), "status" to 0, "status_text" to "审核中",
            "created_at" to timeText(nowSec()))
        msg = "提现申请已提交"
        jmap("remaining_cloud_beans" to u["cloud_beans"])
    }
    get("cloud-bean-shop/withdrawals") { val u = user(); paged(st.withdrawals.filter { it.long("owner_id") == st.uid(u) }.reversed()) { it.public() } }
}

private fun alipayOf(u: J): J {
    val acc = u.str("alipay_account").orEmpty()
    return jmap("alipay_bound" to acc.isNotEmpty(), "alipay_account" to acc.ifEmpty { null }?.let { if (it.length > 7) it.take(3) + "****" + it.takeLast(4) else it },
        "alipay_name" to u.str("alipay_name"))
}

private fun Req.redeemCode(): Triple<J, J, J> {
    val code = need("code").trim()
    val c = st.redeemCodes.firstOrNull { it.str("code").equals(code, ignoreCase = true) } ?: fail("卡密不存在，请检查后重试")
    if (c["used_by"] != null) fail("该卡密已被使用")
    if (c.long("expire_time") in 1 until nowSec()) fail("卡密已过期")
    val p = st.product(c.int("product_id")) ?: fail("卡密对应的商品已下架")
    return Triple(c, p, st.pkg(p, c.int("package_id")) ?: fail("卡密对应的套餐不存在"))
}
