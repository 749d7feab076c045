package com.solmelia.app.ui.screenwall

import com.solmelia.app.data.remote.dto.CloudMemberProduct
import com.solmelia.app.data.remote.dto.CloudSelfSessionData
import com.solmelia.app.data.remote.dto.CloudSelfStatusData
import com.solmelia.app.data.remote.dto.booleanFromAny
import com.solmelia.app.data.remote.dto.booleanValue
import com.solmelia.app.data.remote.dto.stringValue
import com.solmelia.app.ui.remote.secureSignalWsUrl
import com.solmelia.app.ui.util.isTyCloudSelfProduct
import com.solmelia.app.ui.util.isYdCloudSelfProduct

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

val ScreenWallResolutions = listOf(
    ScreenWallResolutionPreset("800x600", 800, 600),
    ScreenWallResolutionPreset("1024x768", 1024, 768),
    ScreenWallResolutionPreset("1280x720", 1280, 720),
    ScreenWallResolutionPreset("1280x800", 1280, 800),
    ScreenWallResolutionPreset("1366x768", 1366, 768),
    ScreenWallResolutionPreset("1440x900", 1440, 900),
    ScreenWallResolutionPreset("1600x900", 1600, 900),
    ScreenWallResolutionPreset("1920x1080", 1920, 1080),
    ScreenWallResolutionPreset("1920x1280", 1920, 1280),
    ScreenWallResolutionPreset("2560x1440", 2560, 1440),
)

const val ScreenWallDefaultResolutionId = "1280x720"
const val ScreenWallPreviewDisconnectGraceMs = 60_000L

/**
 * Null, blank or any other value maps to the ty channel.
 */
fun normalizeSelfApiChannel(channel: String?): String =
    when (channel?.trim()) {
        "yd_cloud_self" -> "yd_cloud_self"
        else -> "ty_cloud_self"
    }

private fun Set<Int>.toggle(value: Int): Set<Int> =
    if (contains(value)) this - value else this + value

fun reconcileRefreshedItems(
    currentItems: List<ScreenWallItem>,
    refreshedItems: List<ScreenWallItem>,
): List<ScreenWallItem> {
    // If refreshed items share an instance id, the last one wins.
    val refreshedByInstanceId = refreshedItems.associateBy { it.instanceId }
    // Keeps the current order and every current item. Items missing from the refresh stay as they
    // were, and refreshed items with no current match are dropped.
    return currentItems.map { item ->
        val refreshed = refreshedByInstanceId[item.instanceId]
        if (refreshed == null) {
            item
        } else {
            // Only the label, device id and online state come from the refresh. All other fields
            // keep their current values.
            item.copy(
                label = refreshed.label,
                deviceId = refreshed.deviceId,
                online = refreshed.online,
            )
        }
    }
}

private const val ClipboardMaxLength = 4096
private const val ConnectedPreviewFailureGraceMs = 12_000L
private const val StatusPollIntervalMs = 5_000L
private const val OfflineStatusConfirmationsBeforeDisconnect = 3
private const val ReconnectPendingStatus = "reconnect_pending"
private const val FullRemotePreviewReleaseDelayMs = 350L
private const val FixedBitrateBps = 100_000
private const val FixedFps = 5

internal fun isTerminalPreviewFailure(errorCode: String?, errorMsg: String?): Boolean {
    // Null parts become the text "null", which matches none of the keywords. Any substring match
    // counts, in either the code or the message.
    val message = "$errorCode $errorMsg".uppercase()
    return "HOST_OFFLINE" in message ||
        "TOKEN_INVALID" in message ||
        "AUTH_INVALID" in message ||
        "SESSION_FAILED" in message
}

internal fun normalizeWebpageUrl(raw: String): String {
    val value = raw.trim()
    return when {
        value.isBlank() -> ""
        "://" in value -> value
        else -> "https://$value"
    }
}

/** 云电脑桌面是否已就绪。 */
internal fun isDeskReady(item: CloudMemberProduct): Boolean {
    return if (isYdCloudSelfProduct(item)) {
        val info = item.ydInfo.orEmpty()
        // A present machine id counts as ready even when desk_ready is false or absent.
        booleanValue(info, "desk_ready") == true ||
            !(
                stringValue(info, "yd_machine_id")
                    ?: stringValue(info, "machine_id")
                    ?: stringValue(info, "desktop_id")
                ).isNullOrBlank()
    } else if (isTyCloudSelfProduct(item)) {
        // Ready only when deskReady reads as true; a missing value gives false.
        booleanFromAny(item.tyCloudInfo?.deskReady) == true
    } else {
        false
    }
}

internal fun deviceLabel(item: CloudMemberProduct): String {
    if (item.isYdCloudSelf) {
        val info = item.ydInfo.orEmpty()
        return stringValue(info, "machine_name")
            ?: stringValue(info, "desktop_name")
            ?: item.machineName
            ?: item.name
            ?: displayCloudId(item).ifBlank { "未命名云电脑" }
    }
    val ty = item.tyCloudInfo
    return ty?.nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: ty?.desktopName?.trim()?.takeIf { it.isNotBlank() }
        ?: displayCloudId(item).ifBlank { "未设置别名" }
}

/** 桌面在云端的标识。 */
internal fun displayCloudId(item: CloudMemberProduct): String =
    if (item.isYdCloudSelf) {
        val info = item.ydInfo.orEmpty()
        // Same key order as isDeskReady, so readiness and the shown id agree.
        stringValue(info, "yd_machine_id")
            ?: stringValue(info, "machine_id")
            ?: stringValue(info, "desktop_id")
            ?: item.machineId.orEmpty()
    } else {
        item.tyCloudInfo?.desktopOid?.trim().orEmpty()
    }

internal fun mergeProductDetail(
    base: CloudMemberProduct,
    detail: CloudMemberProduct?,
): CloudMemberProduct =
    if (detail == null) {
        base
    } else {
        // Non-null detail fields override the base. A null in the detail never clears a base
        // value.
        base.copy(
            id = detail.id ?: base.id,
            openType = detail.openType ?: base.openType,
            apiChannel = detail.apiChannel ?: base.apiChannel,
            name = detail.name ?: base.name,
            machineName = detail.machineName ?: base.machineName,
            ydInfo = detail.ydInfo ?: base.ydInfo,
            tyCloudInfo = detail.tyCloudInfo ?: base.tyCloudInfo,
        )
    }

internal fun normalizeStatusData(data: CloudSelfStatusData): Pair<String?, String?> {
    val ydInfo = data.ydInfo.orEmpty()
    // Only null falls through to the next source. A blank but non-null status stops the chain and
    // normalises to null.
    val rawStatus =
        data.status
            ?: data.cloudStatus
            ?: data.machineStatus
            ?: stringValue(ydInfo, "machine_status")
            ?: stringValue(ydInfo, "status")
            ?: data.tyCloudInfo?.cloudStatus
            ?: data.tyCloudInfo?.status
    val status = normalizeSelfCloudStatus(rawStatus)
    val manage = data.manageStatus ?: data.handleStatus ?: data.tyCloudInfo?.manageStatus
    return status to manage
}

private fun normalizeSelfCloudStatus(status: String?): String? {
    val value = status?.trim().orEmpty()
    if (value.isBlank()) return null
    // Matching ignores case, for example " ACTIVE " becomes "Running". Unknown values pass through
    // trimmed with their original case.
    return when (value.lowercase()) {
        "creating", "build" -> "Creating"
        "running", "active" -> "Running"
        "reboot", "rebooting" -> "Rebooting"
        "shutdown", "stopped", "shutoff" -> "Stopped"
        "starting", "pending" -> "Starting"
        "stopping" -> "Stopping"
        "rebuilding", "rebuild" -> "Rebuilding"
        "deleted" -> "Deleted"
        "error", "failed", "unhealthy" -> "Unhealthy"
        "processing" -> "Starting"
        "started" -> "Running"
        else -> value
    }
}

internal data class ScreenWallPreviewCredentials(
    val deviceId: String,
    val accessCode: String,
    val signalToken: String,
    val signalUrl: String,
    val authFrameJson: String,
    val iceServersJson: String,
    val bootstrapHtml: String,
)

internal fun CloudSelfSessionData.toPreviewCredentials(
    bootstrapHtml: String,
    deviceIdFallback: String? = null,
): ScreenWallPreviewCredentials {
    /**
     * Each required value is trimmed, and blank counts as missing. The device id falls back to the
     * caller's value before failing.
     */
    val deviceId = device?.deviceId?.trim()?.takeIf { it.isNotBlank() }
        ?: deviceIdFallback?.trim()?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Required value was null.")
    val accessCode = session?.accessCode?.trim()?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Required value was null.")
    val signalToken = session?.signalToken?.trim()?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Required value was null.")
    val signalUrl = connection?.signalWsUrl?.trim()?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Required value was null.")
    val secureSignalUrl = secureSignalWsUrl(signalUrl)
    /**
     * A missing auth frame becomes an empty string, which org.json rejects with a JSONException.
     * Re-serialising also normalises the JSON text.
     */
    val authFrame = JSONObject(connection?.authFrame.orEmpty()).toString()
    val iceServers = JSONArray().apply {
        iceConfig?.resolvedIceServers.orEmpty().forEach { server ->
            put(
                JSONObject().put("urls", screenWallJsonValue(server.urls)).apply {
                    // Username and credential are left out when null or blank.
                    server.username?.takeIf { it.isNotBlank() }?.let { put("username", it) }
                    server.credential?.takeIf { it.isNotBlank() }?.let { put("credential", it) }
                },
            )
        }
    }.toString()
    return ScreenWallPreviewCredentials(
        deviceId = deviceId,
        accessCode = accessCode,
        signalToken = signalToken,
        signalUrl = secureSignalUrl,
        authFrameJson = authFrame,
        iceServersJson = iceServers,
        bootstrapHtml = bootstrapHtml,
    )
}

@Throws(JSONException::class)
private fun screenWallJsonValue(value: Any?): Any =
    when (value) {
        // JSONObject.put with a null value removes the key, so a null becomes JSONObject.NULL to
        // keep it.
        null -> JSONObject.NULL
        is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
        is Map<*, *> -> JSONObject().apply {
            value.forEach { (key, item) ->
                if (key != null) put(key.toString(), screenWallJsonValue(item))
            }
        }
        is Iterable<*> -> JSONArray().apply {
            value.forEach { put(screenWallJsonValue(it)) }
        }
        is Array<*> -> JSONArray().apply {
            value.forEach { put(screenWallJsonValue(it)) }
        }
        else -> value.toString()
    }

fun screenWallClientResolutionJson(preset: ScreenWallResolutionPreset): String =
    JSONObject()
        .put("widthPixels", preset.width)
        .put("heightPixels", preset.height)
        .put("xDpi", 96)
        .put("yDpi", 96)
        .toString()

fun screenWallFixedBitrateBps(): Int = FixedBitrateBps

fun screenWallFixedFps(): Int = FixedFps
