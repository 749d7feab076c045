/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), which no public
 * repository serves. It declares only what the app's OneClickLoginManager and
 * OneClickAuthUiConfigurator call. There is no carrier network here, so every check reports
 * failure; nothing ever hands out a token.
 */
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

/** The JSON the SDK passes to its listeners: {"code": …, "msg": …, "token": …}. */
class TokenRet(
    val code: String? = null,
    val msg: String? = null,
    val token: String? = null,
) {
    fun toJsonString(): String = JSONObject().apply {
        put("code", code)
        put("msg", msg)
        if (token != null) put("token", token)
    }.toString()

    companion object {
        /** Absent keys give null fields; malformed JSON throws, as the app's runCatching expects. */
        @JvmStatic
        fun fromJson(json: String): TokenRet {
            val obj = JSONObject(json)
            return TokenRet(
                code = obj.optString("code").ifEmpty { null },
                msg = obj.optString("msg").ifEmpty { null },
                token = obj.optString("token").ifEmpty { null },
            )
        }
    }
}
