package stubs.backend

import com.squareup.moshi.Moshi
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Cipher

/** A JSON object as the state keeps it. */
typealias J = MutableMap<String, Any?>

/** An answer with a non-zero code: the app shows [message]. */
class ApiError(val code: Int, message: String, val data: Any? = null) : RuntimeException(message)

fun fail(msg: String, code: Int = 1): Nothing = throw ApiError(code, msg)

fun jmap(vararg p: Pair<String, Any?>): J = linkedMapOf(*p)

fun J.str(k: String): String? = when (val v = this[k]) {
    null -> null
    is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
    else -> v.toString()
}
fun J.int(k: String): Int? = (this[k] as? Number)?.toInt() ?: str(k)?.trim()?.toDoubleOrNull()?.toInt()
fun J.long(k: String): Long = (this[k] as? Number)?.toLong() ?: str(k)?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
fun J.bool(k: String): Boolean = when (val v = this[k]) {
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    is String -> v.trim().lowercase() in setOf("1", "true", "yes")
    else -> false
}
/** The object under [k], or an empty one that is not stored. */
@Suppress("UNCHECKED_CAST")
fun J.obj(k: String): J = this[k].asJ() ?: jmap()
/** The object under [k], or null. */
fun J.objOrNull(k: String): J? = this[k].asJ()
@Suppress("UNCHECKED_CAST")
fun Any?.asJ(): J? = this as? J
/** The list under [k] (made and stored when missing, for adding to). */
@Suppress("UNCHECKED_CAST")
fun J.objs(k: String): MutableList<J> = (this[k] as? MutableList<J>) ?: mutableListOf<J>().also { this[k] = it }
/** The list under [k] for reading (empty and not stored when missing). */
@Suppress("UNCHECKED_CAST")
fun J.list(k: String): List<J> = (this[k] as? List<J>) ?: emptyList()
fun J.strings(k: String): List<String> = (this[k] as? List<*>)?.map { it.toString() } ?: emptyList()

/** Returned by a handler for an envelope whose data is JSON null (splash, promo: nothing to show). */
object NoData

/** A copy without the state's own keys (user_id of the owner and keys starting with "_"). */
fun J.public(): J = filterKeys { !it.startsWith("_") && it != "owner_id" }.toMutableMap()

fun money(v: Any?): BigDecimal = v?.toString()?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO
fun BigDecimal.fmt(): String = setScale(2, RoundingMode.HALF_UP).toPlainString()

private val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
private val TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE)
private val NO_FMT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZONE)
fun nowSec(): Long = System.currentTimeMillis() / 1000
fun timeText(sec: Long): String = TIME_FMT.format(Instant.ofEpochSecond(sec))
const val DAY = 86_400L

private val rnd = SecureRandom()
fun randomHex(n: Int): String = (1..n).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
fun randomDigits(n: Int): String = (1..n).map { '0' + rnd.nextInt(10) }.joinToString("")
fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** Moshi reads the JSON (numbers without a fraction become Long); the writer is our own so integers stay integers. */
object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)

    fun parse(text: String): Any? = norm(adapter.fromJson(text))

    private fun norm(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to norm(it.value) }
        is List<*> -> v.mapTo(ArrayList()) { norm(it) }
        is Double -> if (v % 1.0 == 0.0 && Math.abs(v) < 1e15) v.toLong() else v
        else -> v
    }

    fun write(v: Any?): String = StringBuilder().also { w(it, v) }.toString()

    private fun w(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is Boolean, is Int, is Long -> sb.append(v)
            is Double -> sb.append(if (v % 1.0 == 0.0) v.toLong().toString() else v.toString())
            is Number -> sb.append(v.toString())
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, x) in v) {
                    if (x == null) continue
                    if (!first) sb.append(',')
                    first = false
                    str(sb, k.toString()); sb.append(':'); w(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, x -> if (i > 0) sb.append(','); w(sb, x) }
                sb.append(']')
            }
            else -> str(sb, v.toString())
        }
    }

    private fun str(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }
}

/**
 * The stand-in's whole state, made from seed.json. Seed keys ending in "_in_days" are times relative
 * to the start: "end_time_in_days": 30 becomes end_time (epoch seconds) and end_time_text; a key
 * ending in "_at" or "_text" (or "time") becomes text only.
 */
class State(seedFile: File, private val keys: KeyPair) {
    @Suppress("UNCHECKED_CAST")
    val seed: J = (Json.parse(seedFile.readText()).asJ() ?: fail("seed.json is not a JSON object")).also { relTimes(it) }
    val users = seed.objs("users")
    val site = seed.obj("site").also { seed["site"] = it }
    val groups = seed.objs("mall_groups")
    val products = seed.objs("products")
    val coupons = seed.objs("coupons")
    val devices = seed.objs("devices")
    val orders = seed.objs("orders")
    val balanceLogs = seed.objs("balance_logs")
    val notices = seed.objs("notices")
    val inviteRecords = seed.objs("invite_records")
    val ydAccounts = seed.objs("yd_accounts")
    val ydPhoneAccounts = seed.objs("yd_phone_accounts")
    val tyAccounts = seed.objs("ty_accounts")
    val redeemCodes = seed.objs("redeem_codes")
    val freeTrial = seed.obj("free_trial").also { seed["free_trial"] = it }
    val beanProducts = seed.objs("cloud_bean_products")
    val beanOrders = seed.objs("cloud_bean_orders")
    val withdrawals = seed.objs("withdrawals")
    val recharge = seed.obj("recharge").also { seed["recharge"] = it }
    val rechargeOrders = seed.objs("recharge_orders")
    val refunds = seed.objs("refunds")
    val tyManualProducts = seed.objs("ty_manual_products")
    val tyLegacy = seed.obj("ty_legacy").also { seed["ty_legacy"] = it }

    val tokens = HashMap<String, Long>()
    val lastSms = HashMap<String, String>()
    private val sms = HashMap<String, Pair<String, Long>>()
    private var orderSeq = 0

    val publicPem: String = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keys.public.encoded) +
        "\n-----END PUBLIC KEY-----"

    /** Base64 (standard, line breaks ignored) of RSA/ECB/PKCS1Padding over the UTF-8 password. */
    fun decrypt(b64: String): String = try {
        val c = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        c.init(Cipher.DECRYPT_MODE, keys.private)
        String(c.doFinal(Base64.getMimeDecoder().decode(b64.replace(' ', '+'))), Charsets.UTF_8)
    } catch (e: Exception) {
        fail("密码解密失败，请刷新后重试")
    }

    private fun relTimes(node: Any?) {
        when (node) {
            is MutableMap<*, *> -> {
                @Suppress("UNCHECKED_CAST") val m = node as J
                for (k in m.keys.filter { it.endsWith("_in_days") }) {
                    val sec = nowSec() + (money(m.remove(k)).toDouble() * DAY).toLong()
                    val base = k.removeSuffix("_in_days")
                    if (base.endsWith("_at") || base.endsWith("_text") || base == "time") m[base] = timeText(sec)
                    else { m[base] = sec; m[base + "_text"] = timeText(sec) }
                }
                m.values.forEach { relTimes(it) }
            }
            is List<*> -> node.forEach { relTimes(it) }
        }
    }

    fun user(id: Long): J? = users.firstOrNull { it.long("id") == id }
    fun userByMobile(m: String): J? = users.firstOrNull { it.str("mobile") == m.trim() }
    fun uid(u: J): Long = u.long("id")
    fun product(id: Int?): J? = products.firstOrNull { it.int("id") == id && it["on_sale"] != false }
    fun pkg(p: J, id: Int?): J? = p.list("packages").firstOrNull { it.int("id") == id }
    fun nextId(list: List<J>, floor: Long = 1): Long = maxOf(floor, (list.maxOfOrNull { it.long("id") } ?: 0) + 1)
    fun newOrderNo(prefix: String = "SO"): String =
        prefix + NO_FMT.format(Instant.now()) + (++orderSeq).toString().padStart(4, '0')

    fun login(u: J, clientType: String?): J {
        val t = randomHex(40)
        tokens[t] = uid(u)
        return jmap(
            "token" to t, "id" to uid(u), "user_id" to uid(u), "client_type" to (clientType ?: "app"),
            "mobile" to u.str("mobile"), "cancelled" to (u.int("cancellation_status") == 2), "disabled" to u.bool("disabled"),
        )
    }

    fun sendSms(purpose: String, mobile: String) {
        val code = randomDigits(6)
        sms["$purpose:$mobile"] = code to nowSec()
        lastSms[mobile] = code
        println("[backend] SMS ($purpose) to $mobile: code $code")
    }

    fun checkSms(purpose: String, mobile: String, code: String) {
        val (want, at) = sms["$purpose:$mobile"] ?: fail("请先获取验证码")
        if (nowSec() - at > 300) fail("验证码已过期，请重新获取")
        if (want != code.trim()) fail("验证码错误")
        sms.remove("$purpose:$mobile")
    }

    /** Adds [delta] (negative = charge) to the user's balance (云豆) with a balance-log entry. */
    fun changeBalance(u: J, delta: BigDecimal, type: Int, typeText: String, remark: String, orderSn: String?) {
        val before = money(u["balance"])
        val after = before + delta
        if (after.signum() < 0) fail("云豆余额不足，请先充值")
        u["balance"] = after.fmt()
        balanceLogs += jmap(
            "id" to nextId(balanceLogs), "owner_id" to uid(u), "created_at" to timeText(nowSec()), "remark" to remark,
            "type" to type, "type_text" to typeText, "amount" to (if (delta.signum() >= 0) "+" else "") + delta.fmt(),
            "order_sn" to orderSn, "before_balance" to before.fmt(), "after_balance" to after.fmt(),
        )
    }

    // ---- orders and payment ----

    fun newOrder(u: J, kind: String, name: String, pkgName: String?, original: BigDecimal, discount: BigDecimal, extra: J = jmap()): J {
        val no = newOrderNo()
        val now = nowSec()
        val o = jmap(
            "order_no" to no, "out_trade_no" to "T$no", "owner_id" to uid(u), "kind" to kind,
            "product_name" to name, "package_name" to pkgName, "original_amount" to original.fmt(),
            "discount_amount" to discount.fmt(), "total_amount" to (original - discount).max(BigDecimal.ZERO).fmt(),
            "pay_status" to "unpaid", "create_time" to now, "create_time_text" to timeText(now),
        )
        o.putAll(extra)
        orders += o
        return o
    }

    fun order(u: J, no: String): J = orders.firstOrNull { it.str("order_no") == no.trim() && it.long("owner_id") == uid(u) }
        ?: fail("订单不存在")

    /**
     * Pays [order] with [method]: yundou charges the balance and delivers at once; alipay and wechat
     * get an order string / pay parameters and the order stays unpaid (they are billing services this
     * stand-in cannot be).
     */
    fun pay(u: J, order: J, method: String, channel: String?): J {
        if (order.str("pay_status") == "paid") fail("订单已支付，请勿重复支付")
        order["pay_method"] = method
        order["pay_channel"] = channel
        order.remove("order_str"); order.remove("pay_params")
        when (method) {
            "yundou", "balance" -> {
                changeBalance(u, money(order["total_amount"]).negate(), 2, "消费", "支付订单 ${order.str("product_name")}", order.str("order_no"))
                fulfil(order)
            }
            "alipay" -> order["order_str"] = alipayOrderStr(order.str("out_trade_no")!!, order.str("total_amount")!!, order.str("product_name").orEmpty())
            "wechat" -> order["pay_params"] = wechatParams(order.str("out_trade_no")!!)
            else -> fail("不支持的支付方式：$method")
        }
        return order
    }

    /**
     * Builds a query string in the shape of an Alipay app-pay order string and declares sign_type
     * RSA2. Alipay expects a SHA256withRSA signature made with the merchant's private key, but the
     * sign here is Base64 of the hex MD5 of the URL-encoded query, so the real Alipay SDK would
     * reject it.
     */
    fun alipayOrderStr(outTradeNo: String, amount: String, subject: String): String {
        val biz = Json.write(jmap("out_trade_no" to outTradeNo, "total_amount" to amount, "subject" to subject, "product_code" to "QUICK_MSECURITY_PAY"))
        val ts = timeText(nowSec())
        val params = linkedMapOf(
            "app_id" to (site.obj("pay").str("alipay_app_id") ?: "2021000000000000"), "biz_content" to biz, "charset" to "utf-8",
            "method" to "alipay.trade.app.pay", "sign_type" to "RSA2", "timestamp" to ts, "version" to "1.0",
        )
        val q = params.entries.joinToString("&") { it.key + "=" + java.net.URLEncoder.encode(it.value, Charsets.UTF_8) }
        return q + "&sign=" + java.net.URLEncoder.encode(Base64.getEncoder().encodeToString(md5(q).toByteArray()), Charsets.UTF_8)
    }

    fun wechatParams(outTradeNo: String): J {
        val p = jmap(
            "appid" to (site.obj("wx_app_config").str("appid") ?: "wx0000000000000000"),
            "partnerid" to (site.obj("pay").str("wechat_mch_id") ?: "1900000109"),
            "prepayid" to "wx" + randomHex(30), "package" to "Sign=WXPay", "noncestr" to randomHex(32),
            "timestamp" to nowSec().toString(), "out_trade_no" to outTradeNo,
        )
        // WeChat Pay's MD5 app-pay signature hashes the sorted fields with the merchant API key
        // appended. This one appends no key and also signs out_trade_no, and the prepayid above is
        // random rather than taken from a unified order, so WeChat would refuse these parameters.
        p["sign"] = md5(p.entries.sortedBy { it.key }.joinToString("&") { "${it.key}=${it.value}" }).uppercase()
        return p
    }

    /** Delivers a paid order: new devices, a longer term, a bigger disk. */
    fun fulfil(o: J) {
        val u = user(o.long("owner_id"))!!
        val now = nowSec()
        when (o.str("kind")) {
            "new", "redeem" -> {
                val p = products.first { it.int("id") == o.int("product_id") }
                val pk = pkg(p, o.int("package_id"))!!
                val ids = (1..(o.int("quantity") ?: 1)).map { createDevice(u, p, pk, o).long("id") }
                o["instance_ids"] = ids
            }
            "renew" -> {
                val d = devices.first { it.long("id") == o.long("instance_id") }
                val end = maxOf(d.long("end_time"), now) + (o.int("days") ?: 30) * DAY
                d["end_time"] = end; d["package_id"] = o.int("package_id"); d["package_name"] = o.str("package_name")
                d.remove("_status")
            }
            "disk" -> {
                val d = devices.first { it.long("id") == o.long("instance_id") }
                val gb = (d.int("data_disk_gb") ?: 0) + (o.int("add_size") ?: 0)
                d["data_disk_gb"] = gb
                if (d.containsKey("yd_info")) d.obj("yd_info")["data_disk_gb"] = gb
                if (d.containsKey("ty_cloud_info")) d.obj("ty_cloud_info")["data_disk_gb"] = gb.toString()
            }
            "ty_manual", "ty_desktop" -> {
                val ids = (1..(o.int("quantity") ?: 1)).map {
                    val id = nextId(devices, 1001)
                    val d = jmap(
                        "id" to id, "owner_id" to uid(u), "group_id" to o.int("group_id"), "product_id" to o.int("product_id"),
                        "open_type" to o.str("open_type"), "api_channel" to o.str("api_channel"),
                        "product_name" to o.str("product_name"), "package_name" to o.str("package_name"),
                        "cpu" to o.str("cpu"), "memory" to o.str("memory"), "instance_id" to "ins-" + randomHex(10),
                        "order_no" to o.str("order_no"), "start_time" to now, "end_time" to now + (o.int("days") ?: 30) * DAY,
                        "create_time" to now, "zone_name" to o.str("zone_name"), "image_name" to o.str("image_name"),
                    )
                    if (o.str("kind") == "ty_manual") d["_status"] = "pending"
                    else d["ty_cloud_info"] = jmap(
                        "order_no" to o.str("order_no"), "desktop_name" to "desk-$id", "nickname" to "", "cpu" to o.str("cpu"),
                        "memory" to o.str("memory"), "desktop_oid" to "dsk-" + randomHex(12), "os_name" to o.str("image_name"),
                        "cloud_status" to "running", "desk_ready" to true, "desktop_synced" to true,
                    )
                    devices += d
                    id
                }
                o["instance_ids"] = ids
            }
        }
        o["pay_status"] = "paid"
        o["pay_time"] = now
        o["fulfilled"] = 1
        o.str("coupon_code")?.let { c -> coupons.firstOrNull { it.str("code") == c }?.objs("used_by")?.add(jmap("id" to uid(u))) }
    }

    /** A new device (CloudMemberProduct) for [p]/[pk], shaped by the product's channel. */
    fun createDevice(u: J, p: J, pk: J, o: J): J {
        val id = nextId(devices, 1001)
        val now = nowSec()
        val specs = p.obj("specs")
        val ch = p.str("api_channel")
        val d = jmap(
            "id" to id, "owner_id" to uid(u), "product_id" to p.int("id"), "group_id" to p.int("group_id"),
            "open_type" to p.str("open_type"), "api_channel" to ch, "product_name" to p.str("name"),
            "package_id" to pk.int("id"), "package_name" to pk.str("name"), "cpu" to specs.str("CPU"),
            "memory" to specs.str("内存"), "sys_disk" to specs.str("系统盘"), "instance_id" to "ins-" + randomHex(10),
            "order_no" to o.str("order_no"), "start_time" to now, "end_time" to now + (pk.int("duration") ?: 30) * DAY,
            "create_time" to now, "data_disk_gb" to (o.int("extra_data_disk_gb") ?: 0),
        )
        val zone = p.obj("yd_options").list("zone_codes").firstOrNull { it.str("zone_code") == o.str("zone_code") }
        val image = zone?.list("image_codes")?.firstOrNull { it.str("image_code") == o.str("image_code") }
        val region = p.obj("ty_options").list("region_ids").firstOrNull { it.str("code") == o.str("region_id") }
        val tyImage = region?.list("images")?.firstOrNull { it.str("image_oid") == o.str("image_oid") }
        d["zone_code"] = zone?.str("zone_code") ?: region?.str("code")
        d["zone_name"] = zone?.str("zone_name") ?: region?.str("region_name")
        d["image_name"] = image?.str("image_name") ?: tyImage?.str("image_name")
        when (ch) {
            "yd_cloud" -> {
                d["alloc_status"] = "none"; d["can_allocate"] = true
                d["yd_info"] = jmap(
                    "yd_instance_id" to d["instance_id"], "yd_machine_id" to "m-" + randomHex(8),
                    "zone_code" to d["zone_code"], "image_code" to o.str("image_code"), "can_add_disk" to true,
                    "data_disk_gb" to d["data_disk_gb"],
                )
            }
            "yd_cloud_self" -> d["yd_info"] = jmap("machine_status" to "running", "device_id" to "ydself-$id", "can_add_disk" to true)
            "ty_cloud", "ty_cloud_self" -> d["ty_cloud_info"] = jmap(
                "order_no" to o.str("order_no"), "desktop_name" to "desk-$id", "nickname" to "", "cpu" to specs.str("CPU"),
                "memory" to specs.str("内存"), "desktop_oid" to "dsk-" + randomHex(12), "os_name" to d["image_name"],
                "cloud_status" to "running", "desk_ready" to true, "desktop_synced" to true, "can_add_disk" to true,
                "data_disk_gb" to d["data_disk_gb"].toString(),
                "user_name" to (o.list("custom_fields").firstOrNull()?.str("value") ?: u.str("ctcc_account")),
            )
            "yd_phone" -> d["yd_phone_info"] = jmap(
                "order_no" to o.str("order_no"), "phone_id" to "ph-" + randomHex(6), "os_name" to "Android 12",
                "ipv4" to "10.8.${id % 250}.${(id * 7) % 250}", "fps" to "60", "resolution" to "1080x1920", "resolution_text" to "1080P",
            )
            else -> {
                d["_status"] = "pending"
                d["third_fields"] = p.list("manual_params").map { jmap("name" to (it.str("label") ?: it.str("name")), "value" to it.str("value")) }
            }
        }
        devices += d
        return d
    }
}
