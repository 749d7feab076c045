/*
 * Rewrites signalling addresses to wss, copies ICE server data into RemoteIceServer, and turns
 * lists and maps into org.json values through one recursive converter.
 */
@file:JvmName("RemoteSessionCoordinatorKt")

package com.solmelia.app.ui.remote

import android.net.Uri
import com.solmelia.app.data.remote.dto.CloudSelfIceServer
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * 将信令地址规范为 wss://：缺少协议时补全，ws/wss/http/https 统一改为 wss。
 */
internal fun secureSignalWsUrl(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return trimmed
    val normalized = if (trimmed.contains("://")) trimmed else "wss://$trimmed"
    val parsed = Uri.parse(normalized)
    // Without a host or scheme, the trimmed input is returned unnormalized.
    val host = parsed.host?.takeIf { it.isNotBlank() } ?: return trimmed
    val scheme = when (parsed.scheme?.lowercase(Locale.ROOT)) {
        "ws", "wss", "http", "https" -> "wss"
        else -> parsed.scheme
    } ?: return trimmed
    val authority = parsed.encodedAuthority ?: host
    val uri = parsed.buildUpon()
        .scheme(scheme)
        .encodedAuthority(authority)
        .build()
    return uri.toString()
}

internal fun CloudSelfIceServer.toRemoteIceServer(): RemoteIceServer = RemoteIceServer(
    urls = urls,
    username = username,
    credential = credential,
)

internal fun List<RemoteIceServer>.toJsonArray(): JSONArray = JSONArray().apply {
    iterator().forEach { server ->
        put(
            JSONObject().apply {
                put("urls", server.urls.toJsonValue())
                // A null or blank username or credential is left out rather than written empty.
                server.username?.takeIf { it.isNotBlank() }?.let { put("username", it) }
                server.credential?.takeIf { it.isNotBlank() }?.let { put("credential", it) }
            },
        )
    }
}

internal fun Map<String, Any?>.toJsonObject(): JSONObject = JSONObject().apply {
    for ((key, value) in this@toJsonObject) {
        put(key, value.toJsonValue())
    }
}

/**
 * Nested maps, iterables and arrays convert recursively, and any other type becomes its toString
 * text.
 */
private fun Any?.toJsonValue(): Any = when (this) {
    // JSONObject.NULL keeps the key present, since put with a plain null removes the mapping.
    null -> JSONObject.NULL
    is JSONObject, is JSONArray, is String, is Number, is Boolean -> this
    is Map<*, *> -> JSONObject().apply {
        forEach { (key, value) ->
            if (key != null) put(key.toString(), value.toJsonValue())
        }
    }
    is Iterable<*> -> JSONArray().apply {
        forEach { put(it.toJsonValue()) }
    }
    is Array<*> -> JSONArray().apply {
        forEach { put(it.toJsonValue()) }
    }
    else -> toString()
}
