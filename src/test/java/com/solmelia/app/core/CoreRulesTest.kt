/*
 * Checks three client rules without a network. First, RsaEncryptor output must decrypt under
 * PKCS#1 padding with a freshly generated private key, whether the public key comes as PEM or bare
 * Base64. Second, AuthInterceptor adds token and user_id query parameters only to non-public GET
 * and DELETE calls, and sends the Bearer header whenever a session exists. Third, LenientAdapters
 * let Moshi read fractional numbers into ints and numeric ids from untyped maps. The interceptor
 * test runs a real OkHttpClient whose last interceptor records each request and answers locally.
 */
package com.solmelia.app.core

import androidx.test.core.app.ApplicationProvider
import com.solmelia.app.core.crypto.RsaEncryptor
import com.solmelia.app.data.local.SessionManager
import com.solmelia.app.data.remote.AuthInterceptor
import com.solmelia.app.data.remote.LenientAdapters
import com.solmelia.app.data.remote.dto.AccountCancelStatusData
import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.Cipher

/** The login password's encryption, AuthInterceptor's public/non-public rule (ApiConfig), lenient decoding. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Test
    fun passwordEncryptsWithPemOrBareKeyAndDecryptsWithPkcs1() {
        // A new 2048-bit key pair is made on each run, so the test relies on no stored key.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val bare = Base64.getEncoder().encodeToString(keys.public.encoded)
        // The PEM form wraps the same Base64 at 64 characters per line between the header lines,
        // so both inputs carry one key and only the parsing differs.
        val pem = "-----BEGIN PUBLIC KEY-----\n" + bare.chunked(64).joinToString("\n") + "\n-----END PUBLIC KEY-----\n"
        val decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        for (key in listOf(pem, bare)) {
            val sent = RsaEncryptor.encrypt("Passw0rd!密码", key)
            // The ciphertext cannot be compared directly because PKCS#1 v1.5 padding is random.
            // Decrypting it and comparing the text is the check, and the Chinese characters also
            // prove the UTF-8 round trip.
            assertEquals("Passw0rd!密码", String(decrypt.doFinal(Base64.getDecoder().decode(sent)), Charsets.UTF_8))
        }
    }

    @Test
    fun onlyNonPublicGetAndDeleteGetTokenAndUserIdQuery() {
        val session = SessionManager(ApplicationProvider.getApplicationContext())
        session.saveLoginSession("tok1", "10001", "app", "13800000000")
        val seen = ArrayList<Request>()
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(session))
            .addInterceptor { chain ->
                seen += chain.request()
                // This interceptor ends the chain with a local 200, so no request leaves the
                // process and BASE_URL only has to parse.
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body("{}".toResponseBody()).build()
            }.build()
        fun send(method: String, path: String): Request {
            // OkHttp rejects a POST without a body and a GET with one, so only POST gets an empty
            // body.
            val body = if (method == "POST") "".toRequestBody() else null
            client.newCall(Request.Builder().url(ApiConfig.BASE_URL + path).method(method, body).build()).execute().close()
            // The recorder runs after AuthInterceptor, so the last recorded request is the
            // rewritten one.
            return seen.last()
        }
        fun Request.auth() = listOf(url.queryParameter("token"), url.queryParameter("user_id"))

        // Public paths (prefixes relative to api/) keep their query; the Bearer header still goes.
        for (path in listOf("auth/public-key", "system/wx-app-config", "site/app-version/latest?version_code=106")) {
            val r = send("GET", path)
            // The path is passed as the assertion message, so a failure names the public path that
            // broke.
            assertEquals(path, listOf(null, null), r.auth())
            assertEquals("Bearer tok1", r.header("Authorization"))
        }
        assertEquals(listOf("tok1", "10001"), send("GET", "member/orders?page=1").auth())
        assertEquals(listOf("tok1", "10001"), send("DELETE", "member/cloud-accounts/3").auth())
        // A POST gets no query parameters, even on a member path.
        assertEquals(listOf(null, null), send("POST", "member/orders/pay").auth())
        // A user id already sent (either spelling) is left as it is.
        send("GET", "member/info?userId=7").let { assertEquals(listOf("tok1", null, "7"), it.auth() + it.url.queryParameter("userId")) }

        // After clear() the interceptor has no session, so it adds neither the query parameters
        // nor the Authorization header.
        session.clear()
        send("GET", "member/orders").let {
            assertEquals(listOf(null, null), it.auth())
            assertNull(it.header("Authorization"))
        }
    }

    @Test
    fun fractionalLenientIntsAndNumericIdsInUntypedMapsDecode() {
        // The adapters as NetworkModule adds them.
        val moshi = Moshi.Builder().add(LenientAdapters()).add(KotlinJsonAdapterFactory()).build()
        // The input 3.5 yields 3, not 4, so the lenient int adapter drops the fraction instead of
        // rounding up or failing.
        assertEquals(3, moshi.adapter(AccountCancelStatusData::class.java).fromJson("""{"days_remaining": 3.5}""")!!.daysRemaining)
        val device = moshi.adapter(CloudMemberProduct::class.java).fromJson(
            """{"order": {"order_no": 90001, "package_id": 1012}, "yd_info": {"yd_instance_id": 7001}, "renew_packages": [{"id": 1011}]}""",
        )!!
        // Numbers in untyped nested objects must come back without a trailing ".0", so 90001 gives
        // "90001". The order's package_id 1012 is chosen over renew_packages' 1011.
        assertEquals(listOf("90001", "7001", "1012"), listOf(device.resolvedOrderId, device.resolvedInstanceCode, device.resolvedPackageId.toString()))
    }
}
