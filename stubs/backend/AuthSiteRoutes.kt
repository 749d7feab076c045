package stubs.backend

private val MOBILE = Regex("^1[3-9]\\d{9}$")
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

fun Req.mobile(): String = need("mobile").also { if (!MOBILE.matches(it)) fail("手机号格式不正确") }
fun Req.email(k: String): String = need(k).also { if (!EMAIL.matches(it)) fail("邮箱格式不正确") }
private fun checkPassword(pw: String) { if (pw.length !in 6..20) fail("密码长度需为 6-20 位") }
private fun mask(name: String) = if (name.length <= 1) name else name.first() + "*".repeat(name.length - 1)

/** Cancellation fields as AccountCancelStatusData / UserInfoData carry them. */
private fun State.cancelStatus(u: J): J {
    val status = u.int("cancellation_status") ?: 0
    val effective = u.long("cancellation_effective_at_sec")
    return jmap(
        "cancellation_status" to status, "cancellation_pending" to (status == 1), "cancellation_cancelled" to (status == 2),
        "cancellation_requested_at" to u.str("cancellation_requested_at"),
        "cancellation_effective_at" to u.str("cancellation_effective_at"),
        "cancellation_completed_at" to u.str("cancellation_completed_at"),
        "days_remaining" to (if (status == 1) maxOf(0L, (effective - nowSec() + DAY - 1) / DAY).toInt() else 0),
        "cancellation_message" to when (status) {
            1 -> "账号注销申请已提交，将于 ${u.str("cancellation_effective_at")} 生效，期间登录不受影响"
            2 -> "账号已注销"
            else -> ""
        },
    )
}

fun State.liveDevices(u: J): List<J> = devices.filter { it.long("owner_id") == uid(u) && it.str("_status") != "refunded" }

fun Router.authRoutes() {
    get("system/registerOptions") { st.site.obj("register_options") }
    get("auth/public-key") { jmap("public_key" to st.publicPem) }
    get("auth/one-click-config") { st.site.obj("one_click_config").toMutableMap().also { it["platform"] = str("platform") ?: "Android" } }
    get("system/wx-app-config") { st.site.obj("wx_app_config") }

    post("sms/sendRegisterCode") {
        val m = mobile()
        if (st.userByMobile(m) != null) fail("该手机号已注册，请直接登录")
        st.sendSms("register", m); msg = "验证码已发送"; null
    }
    post("sms/sendResetCode") {
        val m = mobile()
        if (st.userByMobile(m) == null) fail("该手机号未注册")
        st.sendSms("reset", m); msg = "验证码已发送"; null
    }
    post("auth/register") {
        val m = mobile()
        val code = need("code")
        val pw = st.decrypt(need("password")).also { checkPassword(it) }
        if (st.userByMobile(m) != null) fail("该手机号已注册，请直接登录")
        st.checkSms("register", m, code)
        val inviter = int("inviter_id")?.let { st.user(it.toLong()) }
        val id = st.nextId(st.users, 10001)
        val u = jmap(
            "id" to id, "mobile" to m, "password" to pw, "balance" to "0.00", "cloud_beans" to "0", "status" to 1,
            "realname_verified" to false, "realname_required" to true, "wx_bound" to false, "invite_code" to "SM$id",
            "inviter_id" to inviter?.let { st.uid(it) },
        )
        st.users += u
        if (inviter != null) st.inviteRecords += jmap(
            "owner_id" to st.uid(inviter), "order_no" to "", "invitee_mobile" to m.take(3) + "****" + m.takeLast(4),
            "time" to timeText(nowSec()), "reward_beans" to 0, "reward_status" to 0, "reward_status_text" to "待首单",
        )
        msg = "注册成功"
        st.login(u, str("client_type"))
    }
    post("auth/login") {
        val m = need("mobile")
        val pw = st.decrypt(need("password"))
        val u = st.userByMobile(m)?.takeIf { it.str("password") == pw } ?: fail("手机号或密码错误")
        if (u.bool("disabled")) fail("账号已被禁用，请联系客服")
        if (u.int("cancellation_status") == 2) fail("账号已注销")
        msg = "登录成功"
        st.login(u, str("client_type"))
    }
    post("auth/reset-password") {
        val m = mobile()
        val code = need("code")
        val pw = st.decrypt(need("password")).also { checkPassword(it) }
        val u = st.userByMobile(m) ?: fail("该手机号未注册")
        st.checkSms("reset", m, code)
        u["password"] = pw
        st.tokens.values.removeAll { it == st.uid(u) }
        msg = "密码已重置，请重新登录"; null
    }
    post("auth/one-click-login") { need("access_token"); fail("本机号码一键登录暂不可用，请使用密码登录") }
    post("auth/wx-app-login") {
        val code = need("code")
        // A WeChat code can't be checked here, so every WeChat account counts as not yet bound (code 2).
        throw ApiError(2, "该微信尚未绑定账号，请先使用手机号登录", jmap("need_bind" to true, "openid" to "o" + md5(code).take(27), "unionid" to "u" + md5("u$code").take(27)))
    }
    post("auth/logout") { token?.let { st.tokens.remove(it) }; msg = "已退出登录"; null }
    post("auth/hd-launch-ticket") {
        val u = user()
        val url = need("url")
        if (!url.startsWith("http://") && !url.startsWith("https://")) fail("活动地址无效")
        val ticket = randomHex(32)
        jmap("url" to url + (if ('?' in url) "&" else "?") + "ticket=$ticket&uid=${st.uid(u)}")
    }

    get("auth/user-info") {
        val u = user()
        val live = st.liveDevices(u)
        jmap(
            "id" to st.uid(u), "mobile" to u.str("mobile"), "avatar" to u.str("avatar"), "balance" to money(u["balance"]).fmt(),
            "status" to (u.int("status") ?: 1), "product_count" to live.size, "cloud_beans" to u.str("cloud_beans"),
            "wx_bound" to u.bool("wx_bound"), "realname_verified" to u.bool("realname_verified"),
            "realname_status" to if (u.bool("realname_verified")) "verified" else "unverified",
            "realname_required" to u.bool("realname_required"), "real_name" to u.str("real_name"),
            "realname_unverified_hint" to if (u.bool("realname_verified")) null else "根据相关规定，购买云电脑前需完成实名认证",
            "ctcc_account" to u.str("ctcc_account"), "ctcc_email" to u.str("ctcc_email"),
            "ct_product_count" to live.count { it.str("api_channel").orEmpty().startsWith("ty_") },
        ).also { it.putAll(st.cancelStatus(u)) }
    }
    get("member/products/stats") {
        val live = st.liveDevices(user()).map { st.deviceStatus(it) }
        jmap("active" to live.count { it == "active" }, "expiring" to live.count { it == "expiring" }, "active_total" to live.count { it == "active" || it == "expiring" })
    }
    get("system/accountCancelNotice") { jmap("account_cancel_notice" to st.site.str("account_cancel_notice")) }
    get("auth/account-cancel-status") { st.cancelStatus(user()) }
    post("auth/account-cancel-apply") {
        val u = user()
        if (u.int("cancellation_status") == 1) fail("注销申请已提交，请勿重复申请")
        val now = nowSec()
        u["cancellation_status"] = 1
        u["cancellation_requested_at"] = timeText(now)
        u["cancellation_effective_at"] = timeText(now + 7 * DAY)
        u["cancellation_effective_at_sec"] = now + 7 * DAY
        msg = "注销申请已提交"
        st.cancelStatus(u)
    }
    get("user/balance-logs") {
        val u = user()
        val type = int("type")
        val logs = st.balanceLogs.filter { it.long("owner_id") == st.uid(u) && (type == null || it.int("type") == type) }.reversed()
        paged(logs) { it.public() }.also { it["current_balance"] = money(u["balance"]).fmt() }
    }
    post("user/save_ctcc_profile.php") {
        val u = user()
        val acc = need("ctcc_account")
        if (!Regex("^[A-Za-z0-9]{6,24}$").matches(acc)) fail("天翼云账号需为 6-24 位字母或数字")
        u["ctcc_account"] = acc
        u["ctcc_email"] = email("ctcc_email")
        msg = "保存成功"; null
    }
    post("auth/realname-verify") {
        val u = user()
        val name = need("real_name")
        val idCard = need("id_card").uppercase()
        if (u.bool("realname_verified")) fail("您已完成实名认证")
        if (!Regex("^[\\u4e00-\\u9fa5·]{2,20}$").matches(name)) fail("请输入真实姓名")
        if (!idCardValid(idCard)) fail("身份证号码无效")
        u["realname_verified"] = true
        u["real_name"] = mask(name)
        msg = "实名认证成功"; null
    }

    get("invite/info") {
        val u = user()
        val recs = st.inviteRecords.filter { it.long("owner_id") == st.uid(u) }
        st.site.obj("invite").toMutableMap().also {
            it["invite_code"] = u.str("invite_code"); it["my_code"] = u.str("invite_code")
            it["cloud_beans"] = u.str("cloud_beans"); it["invite_count"] = recs.size
            it["reward_beans_total"] = recs.filter { r -> r.int("reward_status") == 1 }.sumOf { r -> r.long("reward_beans") }.toString()
            it["inviter_id"] = u.int("inviter_id")
            it["share_url"] = it.str("share_url") + u.str("invite_code")
        }
    }
    get("invite/records") { val u = user(); paged(st.inviteRecords.filter { it.long("owner_id") == st.uid(u) }.sortedByDescending { it.str("time") }) { it.public() } }
    get("checkin/info") {
        val u = user()
        st.site.obj("checkin").toMutableMap().also { it["today_checked"] = if (u.str("last_checkin_day") == timeText(nowSec()).take(10)) "1" else "0" }
    }
    get("member/notices") {
        val u = user()
        paged(st.notices.sortedByDescending { it.long("send_time") }) { n ->
            n.public().also { it["is_read"] = if (n.list("_read_by").any { r -> r.long("id") == st.uid(u) }) 1 else 0 }
        }
    }
    get("member/notices/unread-count") {
        val u = user()
        val n = st.notices.count { n -> n.list("_read_by").none { it.long("id") == st.uid(u) } }
        jmap("count" to n, "unread_count" to n, "value" to n)
    }
    post("member/notices/read") {
        val u = user()
        val n = st.notices.firstOrNull { it.int("id") == needInt("id") } ?: fail("消息不存在")
        if (n.list("_read_by").none { it.long("id") == st.uid(u) }) n.objs("_read_by") += jmap("id" to st.uid(u))
        null
    }
}

/** GB 11643 check digit. */
private fun idCardValid(id: String): Boolean {
    if (!Regex("^\\d{17}[\\dX]$").matches(id)) return false
    val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    val sum = (0 until 17).sumOf { (id[it] - '0') * w[it] }
    return "10X98765432"[sum % 11] == id[17]
}

fun Router.siteRoutes() {
    get("site/popups") {
        val ct = str("client_type") ?: "app"
        val list = st.site.list("popups").filter { it.str("client_type") in setOf(ct, "all") }.sortedBy { it.int("sort_order") }
        jmap("list" to list, "total" to list.size)
    }
    get("site/splash/current") { st.site.obj("splash") }
    get("site/navigations") { jmap("list" to st.site.list("navigations").filter { it.str("client_type") in setOf(str("client_type") ?: "app", "all", null) }) }
    get("system/getAgreements") { agreements(null) }
    get("system/agreements") { agreements(str("type")?.trim()?.takeIf { it.isNotEmpty() }) }
    get("system/ios-config") { st.site.obj("ios_config") }
    get("site/marketing") { articles("marketing") }
    get("site/marketing-detail") { article("marketing", "文章不存在") }
    get("site/marketing-categories") { jmap("list" to st.site.list("marketing_categories").sortedBy { it.int("sort_order") }) }
    get("site/tutorials") { articles("tutorials") }
    get("site/tutorial-detail") { article("tutorials", "教程不存在") }
    get("site/tutorial-categories") { jmap("list" to st.site.list("tutorial_categories").sortedBy { it.int("sort_order") }) }
    get("site/customer-service") { jmap("customer_service_url" to st.site.str("customer_service_url")) }
    get("site/app-version/latest") {
        val sent = needInt("version_code")
        val v = st.site.obj("app_version")
        val latest = v.int("version_code") ?: 0
        val need = sent < latest
        v.toMutableMap().also {
            it["need_update"] = need
            it["force"] = need && sent < (v.int("min_version_code") ?: 0)
            it["is_force"] = it["force"]
        }
    }
}

/** Agreement sections by type; with no type, every section in all the shapes AgreementsData reads. */
private fun Req.agreements(type: String?): J {
    val all = st.site.obj("agreements")
    if (type != null) {
        val a = all.objOrNull(type) ?: fail("协议不存在")
        return jmap("title" to a.str("title"), "content" to a.str("content"), type to a, "${type}_agreement" to a.str("content"))
    }
    val out = jmap()
    for ((k, v) in all) {
        val a = v.asJ() ?: continue
        out[k] = a
        out["${k}_agreement"] = a.str("content")
    }
    out["withdrawal_title"] = all.obj("withdrawal").str("title")
    out["withdrawal_content"] = all.obj("withdrawal").str("content")
    return out
}

private fun Req.articles(key: String): J {
    val cat = int("category_id")
    val list = st.site.list(key).filter { cat == null || cat == 0 || it.int("category_id") == cat }.sortedByDescending { it.str("created_at") }
    return paged(list) { it.public().also { a -> a.remove("content") } }
}

private fun Req.article(key: String, missing: String): J {
    val a = st.site.list(key).firstOrNull { it.int("id") == needInt("id") } ?: fail(missing)
    a["view_count"] = (a.int("view_count") ?: 0) + 1
    val cats = st.site.list(if (key == "tutorials") "tutorial_categories" else "marketing_categories")
    return a.public().also { it["category_title"] = cats.firstOrNull { c -> c.int("id") == a.int("category_id") }?.str("title") }
}
