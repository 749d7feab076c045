/*
 * Backend stand-in: a plain stand-in for the app's own backend server, which can't be had here.
 *
 * It serves every endpoint that ApiService declares (except member/products and
 * member/products/detail, which nothing calls) under http://127.0.0.1:PORT/api/ — the base URL the
 * app takes from the JVM property solmelia.api.baseUrl — and answers with the envelope
 * {code, msg, data} the app decodes: code 0 = success, 401 = not logged in or a token this server did
 * not issue, any other code = the error text in msg; data is always an object.
 *
 * State is in memory, seeded from the one data file stubs/backend/seed.json, read from the file
 * system (path relative to the project root, the working directory of mvn and of the tests;
 * -Dsolmelia.backend.seed=PATH points elsewhere). Answers are computed from the request and that
 * state: the password is decrypted with the RSA key pair made at start (auth/public-key serves its
 * PEM), SMS codes are printed to the log (and kept for lastSmsCode), lists page by page/page_size,
 * orders, devices and balances change. Alipay and WeChat orders get an order string / pay
 * parameters and stay unpaid. Remote-desktop sessions only hand out tokens and a signalling URL:
 * nothing streams. /static/NAME.png serves generated placeholder images and /h5/... a plain page, so
 * the seed's image and H5 links resolve.
 *
 * Files: BackendStub.kt (server, router, request), State.kt (seed, JSON, users, orders, payment,
 * devices), AuthSiteRoutes.kt (auth, account, site content, notices, invite), MallRoutes.kt (mall,
 * orders, redeem, recharge, cloud-bean shop), CloudRoutes.kt (my cloud devices, accounts, TY,
 * free trial).
 *
 * Start alone (after `mvn -B -q test-compile`, from the project root):
 *   java -cp "target/test-classes:target/classes:$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)" stubs.backend.BackendStubKt 8080
 * From a test: BackendStub().start() returns the port; reset() restores the seed between tests.
 */
package stubs.backend

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

typealias Handler = Req.() -> Any?

/** Routes keyed by "METHOD path", the path relative to /api/. */
class Router {
    val routes = HashMap<String, Handler>()
    fun get(path: String, h: Handler) { routes["GET $path"] = h }
    fun post(path: String, h: Handler) { routes["POST $path"] = h }
}

/** One request: its parameters (query, form or JSON body) and the state it works on. */
class Req(
    val st: State,
    val headers: Headers,
    val query: Map<String, String>,
    val form: Map<String, String>,
    val json: J?,
    val host: String,
) {
    var msg = "ok"

    fun str(k: String): String? = query[k] ?: form[k] ?: json?.str(k)
    fun need(k: String): String = str(k)?.trim()?.takeIf { it.isNotEmpty() } ?: fail("缺少参数：$k", 400)
    fun int(k: String): Int? = str(k)?.trim()?.toDoubleOrNull()?.toInt()
    fun needInt(k: String): Int = int(k) ?: fail("参数 $k 无效", 400)

    private val bearer: String?
        get() = headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

    /** The token sent as a parameter (query, form field or JSON body), else the Bearer header's. */
    val token: String? get() = str("token")?.trim()?.takeIf { it.isNotEmpty() } ?: bearer

    /**
     * The logged-in user. Code 401 when no token is sent, when the Bearer header or the token
     * parameter holds one this server did not issue (or both name different users), or when user_id
     * names someone else.
     */
    fun user(): J {
        val sent = listOfNotNull(bearer, str("token")?.trim()?.takeIf { it.isNotEmpty() }).distinct()
        if (sent.isEmpty()) fail("请先登录", 401)
        val ids = sent.map { st.tokens[it] ?: fail("登录已过期，请重新登录", 401) }.distinct()
        if (ids.size > 1) fail("登录状态无效，请重新登录", 401)
        val id = ids.single()
        val u = st.user(id) ?: fail("登录已过期，请重新登录", 401)
        val claimed = (str("user_id") ?: str("userId"))?.trim()
        if (!claimed.isNullOrEmpty() && claimed != id.toString()) fail("登录状态无效，请重新登录", 401)
        if (u.bool("disabled")) fail("账号已被禁用", 401)
        if (u.int("cancellation_status") == 2) fail("账号已注销", 401)
        return u
    }

    fun userOrNull(): J? = try { user() } catch (_: ApiError) { null }

    /** One page of [items] as {key:[...], pagination:{...}, total}, by the page and page_size sent. */
    fun <T> paged(items: List<T>, key: String = "list", render: (T) -> Any? = { it }): J {
        val page = (int("page") ?: 1).coerceAtLeast(1)
        val size = (int("page_size") ?: 10).coerceIn(1, 100)
        val total = items.size
        val pages = (total + size - 1) / size
        return jmap(
            key to items.drop((page - 1) * size).take(size).map(render),
            "pagination" to jmap(
                "page" to page, "page_size" to size, "total" to total, "total_pages" to pages,
                "has_more" to (page * size < total),
            ),
            "total" to total,
        )
    }
}

class BackendStub(private val seedPath: String = System.getProperty("solmelia.backend.seed") ?: "stubs/backend/seed.json") {
    private val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    @Volatile private var state = State(java.io.File(seedPath), keys)
    private val router = Router().apply { authRoutes(); siteRoutes(); mallRoutes(); cloudRoutes() }
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    var port = 0
        private set

    /** Binds 127.0.0.1 on [port] (0 = any free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }.also { s.executor = it }
        s.start()
        server = s
        this.port = s.address.port
        log("listening on http://127.0.0.1:${this.port}/api/ (seed ${java.io.File(seedPath).absolutePath})")
        return this.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    /** Fresh state from the seed: issued tokens, codes, orders and changes are forgotten. The key pair stays. */
    fun reset() = synchronized(this) { state = State(java.io.File(seedPath), keys) }

    /** The last SMS code "sent" to [mobile] (also printed to the log). */
    fun lastSmsCode(mobile: String): String? = synchronized(this) { state.lastSms[mobile] }

    private fun handle(ex: HttpExchange) {
        try {
            val rawPath = ex.requestURI.rawPath
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
            when {
                rawPath.startsWith("/static/") -> return send(ex, 200, "image/png", placeholderPng(rawPath))
                rawPath.startsWith("/h5/") -> return send(ex, 200, "text/html; charset=utf-8", h5Page(rawPath).toByteArray())
                !rawPath.startsWith("/api/") -> return sendJson(ex, 404, envelope(404, "Not Found", jmap()), host)
            }
            val path = URLDecoder.decode(rawPath.removePrefix("/api/"), Charsets.UTF_8)
            val method = ex.requestMethod.uppercase()
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val ctype = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            val form = if (ctype.contains("x-www-form-urlencoded")) parseQuery(body) else emptyMap()
            val json = if (body.isNotBlank() && (ctype.contains("json") || body.trimStart().startsWith("{"))) {
                try { Json.parse(body).asJ() } catch (_: Exception) {
                    return sendJson(ex, 200, envelope(400, "请求格式错误", jmap()), host)
                }
            } else null
            val handler = router.routes["$method $path"]
            val out = if (handler == null) {
                val other = router.routes.keys.any { it.substringAfter(' ') == path }
                envelope(if (other) 405 else 404, if (other) "Method Not Allowed" else "接口不存在：$path", jmap())
            } else synchronized(this) {
                val req = Req(state, ex.requestHeaders, parseQuery(ex.requestURI.rawQuery.orEmpty()), form, json, host)
                try {
                    val data = req.handler()
                    envelope(0, req.msg, if (data === NoData) null else data ?: jmap())
                } catch (e: ApiError) {
                    envelope(e.code, e.message, e.data ?: jmap())
                }
            }
            log("$method /api/$path -> ${out["code"]} ${out["msg"]}")
            sendJson(ex, if (handler == null) 404 else 200, out, host)
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { sendJson(ex, 200, envelope(500, "服务器内部错误：${e.message}", jmap()), "127.0.0.1:$port") }
        } finally {
            ex.close()
        }
    }

    private fun envelope(code: Int, msg: String?, data: Any?): J =
        jmap("code" to code, "msg" to (msg ?: "ok"), "data" to data)

    private fun sendJson(ex: HttpExchange, status: Int, body: J, host: String) =
        send(ex, status, "application/json; charset=utf-8", Json.write(body).replace("{host}", "http://$host").toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A gradient image whose colours come from the file name; the size from its prefix (splash, nav, cover, banner). */
    private fun placeholderPng(rawPath: String): ByteArray {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val name = rawPath.substringAfterLast('/')
        val h = name.hashCode()
        val (w, ht) = when {
            name.startsWith("splash") -> 360 to 640
            name.startsWith("nav") || name.startsWith("avatar") -> 96 to 96
            name.startsWith("cover") -> 320 to 180
            else -> 375 to 180
        }
        val img = BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = GradientPaint(0f, 0f, Color(0x3366FF xor (h and 0x00FFFF)), w.toFloat(), ht.toFloat(), Color(0xFF8A3D xor (h ushr 8 and 0x3F3F3F)))
        g.fillRect(0, 0, w, ht)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun h5Page(rawPath: String) =
        "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>活动页</title></head><body><h3>活动页</h3><p>本页由后台替身提供：$rawPath</p></body></html>"

    private fun log(s: String) = println("[backend] $s")
}

fun parseQuery(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }.associate {
    val k = it.substringBefore('=')
    val v = if ('=' in it) it.substringAfter('=') else ""
    URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
}

/** Starts the stand-in on the port in args[0] (default 8080) and blocks. */
fun main(args: Array<String>) {
    val stub = BackendStub()
    stub.start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    Thread.currentThread().join()
}
