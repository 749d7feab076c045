/*
 * Holds what is needed to open a remote desktop page and writes it into an HTML bootstrap page.
 * fromSessionData builds an instance from a cloud session response and throws when a required
 * value is blank or missing. bootstrapHtml and screenWallPreviewBootstrapHtml both go through
 * buildBootstrapHtml. Its script stores the login token and user id in localStorage, and the
 * handoff and session JSON in sessionStorage, then replaces the location with remotePageUrl. The
 * preview variant also stores preview flags and a video config.
 */
package com.solmelia.app.ui.remote

import android.net.Uri
import com.solmelia.app.data.remote.dto.CloudSelfSessionData
import java.util.UUID
import org.json.JSONObject

data class RemoteDesktopLaunch(
    val handoffId: String = UUID.randomUUID().toString(),
    val deviceId: String,
    val instanceId: Int,
    val apiChannel: String,
    val accessCode: String,
    val signalToken: String,
    val signalWsUrl: String,
    val authFrame: Map<String, Any?>,
    val iceServers: List<RemoteIceServer>,
    val token: String,
    val userId: String,
    val sessionPath: String? = null,
    val sessionPayload: Map<String, Any?> = emptyMap(),
) {
    /**
     * Built from signalToken, which remotePageUrl also sends as the st query parameter, so the
     * storage key and the URL always carry the same token.
     */
    val handoffKey: String
        get() = "quickdesk_remote_handoff__$signalToken"

    fun remotePageUrl(): String {
        // Only the exact value "yd_cloud_self" selects the alternate entry page; every other
        // channel gets remote.html.
        val entry = if (apiChannel == "yd_cloud_self") "yd-self-remote.html" else "remote.html"
        // deviceId and signalToken are URI-encoded, so a device id "a b" becomes "a%20b"; the
        // codec is always H264.
        return "$RemoteAssetOrigin/assets/ty-self-remote/$entry?device=${Uri.encode(deviceId)}&st=${Uri.encode(signalToken)}&codec=H264"
    }

    fun bootstrapHtml(): String = buildBootstrapHtml(preview = false)

    fun screenWallPreviewBootstrapHtml(
        widthPixels: Int = 1280,
        heightPixels: Int = 720,
        targetFramerate: Int = 5,
        preferredMinBitrateBps: Int = 100_000,
    ): String {
        // With the defaults the config is clientResolution 1280x720 at 96 dpi, 5 fps and a minimum
        // of 100000 bps; it is stored in sessionStorage as a JSON string.
        return buildBootstrapHtml(
            preview = true,
            previewConfig = JSONObject()
                .put("clientResolution", JSONObject()
                    .put("widthPixels", widthPixels)
                    .put("heightPixels", heightPixels)
                    .put("xDpi", 96)
                    .put("yDpi", 96))
                .put("targetFramerate", targetFramerate)
                .put("preferredMinBitrateBps", preferredMinBitrateBps),
        )
    }

    // Page that seeds web storage with the handoff and session data, then redirects to the remote page.
    private fun buildBootstrapHtml(
        preview: Boolean,
        previewConfig: JSONObject? = null,
    ): String {
        // Each call stamps the handoff and session JSON with the current time, so two calls never
        // produce identical pages.
        val handoffJson = buildHandoffJson().toString()
        val sessionJson = JSONObject()
            .put("device_id", deviceId)
            .put("instance_id", instanceId)
            .put("api_channel", apiChannel)
            .put("session_path", sessionPath ?: "")
            .put("session_payload", sessionPayload.toJsonObject())
            .put("updated_at", System.currentTimeMillis())
            .toString()
        // remotePageUrl already has a query string, so "&" is the right separator for the preview
        // flag.
        val previewUrl = if (preview) "${remotePageUrl()}&preview=1" else remotePageUrl()
        // The non-preview branch removes all three preview keys, so values left by an earlier
        // preview bootstrap in the same session storage do not carry over.
        val previewStorage = if (preview) {
            "sessionStorage.setItem('quickdesk_screen_wall_preview', '1');" +
                "sessionStorage.setItem('quickdesk_screen_wall_instance_id', ${JSONObject.quote(instanceId.toString())});" +
                "sessionStorage.setItem('quickdesk_screen_wall_video_config', ${JSONObject.quote(previewConfig?.toString().orEmpty())});"
        } else {
            "sessionStorage.removeItem('quickdesk_screen_wall_preview');" +
                "sessionStorage.removeItem('quickdesk_screen_wall_instance_id');" +
                "sessionStorage.removeItem('quickdesk_screen_wall_video_config');"
        }
        // Dynamic values pass through JSONObject.quote, which yields escaped double-quoted
        // JavaScript literals. Only the RemoteCloseUrl constant is inserted raw. location.replace
        // keeps this bootstrap page out of history.
        return """
            <!doctype html>
            <html>
            <head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"></head>
            <body style="margin:0;background:#000"></body>
            <script>
            (function() {
              localStorage.setItem('token', ${JSONObject.quote(token)});
              localStorage.setItem('userId', ${JSONObject.quote(userId)});
              sessionStorage.setItem('tyself_remote_return_url', '$RemoteCloseUrl');
              sessionStorage.setItem(${JSONObject.quote(handoffKey)}, ${JSONObject.quote(handoffJson)});
              sessionStorage.setItem(${JSONObject.quote("tyself_remote_session__$deviceId")}, ${JSONObject.quote(sessionJson)});
              $previewStorage
              location.replace(${JSONObject.quote(previewUrl)});
            })();
            </script>
            </html>
        """.trimIndent()
    }

    /**
     * Holds the same session fields as sessionJson, plus the access code, signal URL, auth frame
     * and ICE servers.
     */
    private fun buildHandoffJson(): JSONObject {
        return JSONObject()
            .put("access_code", accessCode)
            .put("device_id", deviceId)
            .put("instance_id", instanceId)
            .put("api_channel", apiChannel)
            .put("session_path", sessionPath ?: "")
            .put("session_payload", sessionPayload.toJsonObject())
            .put("signal_ws_url", secureSignalWsUrl(signalWsUrl))
            .put("auth_frame", authFrame.toJsonObject())
            .put("ice_servers", iceServers.toJsonArray())
            .put("created_at", System.currentTimeMillis())
    }

    companion object {
        const val RemoteAssetDomain = "remote-assets.example"
        const val RemoteAssetOrigin = "https://$RemoteAssetDomain"

        /** 远程页关闭时跳转的地址；WebView 拦截到它即退出远程桌面。 */
        const val RemoteCloseUrl = "exampleapp://remote-close"

        fun fromSessionData(
            data: CloudSelfSessionData,
            instanceId: Int,
            apiChannel: String,
            token: String,
            userId: String,
            sessionPath: String? = null,
            sessionPayload: Map<String, Any?> = emptyMap(),
            deviceIdFallback: String? = null,
        ): RemoteDesktopLaunch {
            // The response device id comes first; a blank value falls back to deviceIdFallback.
            // Both are trimmed, so a device id of "  " with a fallback of " d1 " resolves to "d1".
            // If both are blank, an IllegalArgumentException is thrown.
            val resolvedDeviceId = requireNotNull(
                data.device?.deviceId?.trim()?.takeIf { it.isNotBlank() }
                    ?: deviceIdFallback?.trim()?.takeIf { it.isNotBlank() }
            )
            // An instance id in the response overrides the instanceId argument.
            val resolvedInstanceId = data.instanceId ?: instanceId
            // Any channel other than "yd_cloud_self" becomes "ty_cloud_self", including an empty
            // string.
            val resolvedChannel = apiChannel.takeIf { it == "yd_cloud_self" } ?: "ty_cloud_self"
            // The access code, signal token and signal URL must each be non-blank after trimming,
            // or an IllegalArgumentException is thrown.
            val accessCode = requireNotNull(data.session?.accessCode?.trim()?.takeIf { it.isNotBlank() })
            val signalToken = requireNotNull(data.session?.signalToken?.trim()?.takeIf { it.isNotBlank() })
            val signalWsUrl = requireNotNull(data.connection?.signalWsUrl?.trim()?.takeIf { it.isNotBlank() })
            // When the ICE config is missing, the list is empty.
            val rawIceServers = data.iceConfig?.resolvedIceServers ?: emptyList()
            return RemoteDesktopLaunch(
                deviceId = resolvedDeviceId,
                instanceId = resolvedInstanceId,
                apiChannel = resolvedChannel,
                accessCode = accessCode,
                signalToken = signalToken,
                signalWsUrl = secureSignalWsUrl(signalWsUrl),
                authFrame = data.connection?.authFrame ?: emptyMap(),
                iceServers = rawIceServers.map { it.toRemoteIceServer() },
                token = token,
                userId = userId,
                sessionPath = sessionPath,
                sessionPayload = sessionPayload,
            )
        }
    }
}
