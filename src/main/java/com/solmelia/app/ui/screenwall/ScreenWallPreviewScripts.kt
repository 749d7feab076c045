/*
 * Builds the JavaScript strings the screen wall evaluates in remote preview pages and parses what
 * evaluateJavascript returns. screenWallPreviewRuntimeJs installs window.__screenWallPreview once
 * per page. The other builders reach that object and fall back when it is missing: they do
 * nothing, return {ready:false} or null, or call the page's _disconnect directly. The runtime
 * pushes changed state to the bridge named by ScreenWallJsBridgeName, and callers pull probes and
 * frames by evaluating scripts and decoding results with parseScreenWallPreviewProbe and
 * parseJsString. Captured frames wider than 640 px are scaled to 640 px wide with the same aspect
 * ratio, so 1920×1080 becomes 640×360, and are encoded as JPEG at quality 0.7.
 */
package com.solmelia.app.ui.screenwall

import com.solmelia.app.ui.remote.RemoteDesktopLaunch
import org.json.JSONObject
import org.json.JSONTokener

/** 预览页里 ScreenWallJsBridge 注册的对象名。 */
internal const val ScreenWallJsBridgeName = "ScreenWallBridge"

/**
 * 预览引导页的基址：与远程页同源，引导页写入的 sessionStorage 跳转后仍可读取。
 */
internal const val ScreenWallPreviewBaseUrl =
    "${RemoteDesktopLaunch.RemoteAssetOrigin}/assets/ty-self-remote/bootstrap.html"

/**
 * The same origin and folder as ScreenWallPreviewBaseUrl; only pages under this prefix count as
 * remote pages.
 */
private const val RemotePagePrefix = "${RemoteDesktopLaunch.RemoteAssetOrigin}/assets/ty-self-remote/"

/** 是否为远程页本身（remote.html / yd-self-remote.html），引导页与其他地址都不算。 */
internal fun String?.isScreenWallRemoteUrl(): Boolean {
    // Fragment and query are cut off first, so ".../remote.html?x=1#y" still matches; a null
    // receiver returns false.
    val path = this?.substringBefore('#')?.substringBefore('?') ?: return false
    // Both tests must pass, so bootstrap.html under the same prefix is rejected by the suffix
    // check, and a remote.html on another origin by the prefix check.
    return path.startsWith(RemotePagePrefix) &&
        (path.endsWith("/remote.html") || path.endsWith("/yd-self-remote.html"))
}

/**
 * 预览运行时：在远程页里挂上 window.__screenWallPreview，供探测、截帧、分辨率、快捷操作与断开使用。
 * 重复注入不会覆盖已有的运行时。状态变化时经 JS 桥主动上报一次。
 */
internal fun screenWallPreviewRuntimeJs(instanceId: Int): String = """
(function () {
  if (window.__screenWallPreview) return;
  var instanceId = ${JSONObject.quote(instanceId.toString())};
  var lastReport = '';
  var stopped = false;
  function app() { return window.remoteDesktopApp || null; }
  function liveVideo() {
    var videos = document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
      var v = videos[i];
      if (v.videoWidth > 0 && v.readyState >= 2) return v;
    }
    return null;
  }
  function probe() {
    var a = app() || {};
    var hasVideo = !stopped && (!!liveVideo() || a.hasVideo === true);
    var status = stopped ? 'idle' : String(a.status || (hasVideo ? 'connected' : 'connecting'));
    return {
      ready: true,
      // 页面用 error 表示失败，屏幕墙统一为 failed。
      status: status === 'error' ? 'failed' : status,
      errorCode: String(a.errorCode || ''),
      errorMsg: String(a.errorMsg || ''),
      hasVideo: hasVideo
    };
  }
  function report() {
    var payload = JSON.stringify(probe());
    if (payload === lastReport) return;
    lastReport = payload;
    try {
      var bridge = window.$ScreenWallJsBridgeName;
      if (bridge) bridge.report(instanceId, payload);
    } catch (e) {}
  }
  function capture() {
    var source = liveVideo();
    var width = source ? source.videoWidth : 0;
    var height = source ? source.videoHeight : 0;
    if (!source) {
      var canvases = document.getElementsByTagName('canvas');
      for (var i = 0; i < canvases.length && !source; i++) {
        if (canvases[i].width > 0 && canvases[i].height > 0) source = canvases[i];
      }
      if (!source) return null;
      width = source.width;
      height = source.height;
    }
    var scale = Math.min(1, 640 / width);
    var canvas = document.createElement('canvas');
    canvas.width = Math.round(width * scale);
    canvas.height = Math.round(height * scale);
    try {
      canvas.getContext('2d').drawImage(source, 0, 0, canvas.width, canvas.height);
      return canvas.toDataURL('image/jpeg', 0.7);
    } catch (e) {
      return null;
    }
  }
  function setResolution(resolution) {
    try {
      var config = JSON.parse(sessionStorage.getItem('quickdesk_screen_wall_video_config') || '{}');
      config.clientResolution = resolution;
      sessionStorage.setItem('quickdesk_screen_wall_video_config', JSON.stringify(config));
    } catch (e) {}
    var a = app();
    if (a && a.setClientResolution) a.setClientResolution(resolution);
  }
  function runAction(actionId, payload) {
    var a = app();
    if (!a) return false;
    if (a.screenWallAction) return a.screenWallAction(actionId, payload);
    if (actionId === 'clipboard' && a.sendClipboard) return a.sendClipboard(payload);
    if (actionId === 'openUrl' && a.openUrl) return a.openUrl(payload);
    return false;
  }
  function disconnect() {
    stopped = true;
    var a = app();
    if (a && a._disconnect) a._disconnect();
  }
  window.__screenWallPreview = {
    instanceId: instanceId,
    probe: probe,
    capture: capture,
    setResolution: setResolution,
    action: runAction,
    disconnect: disconnect
  };
  ['playing', 'emptied', 'ended', 'error'].forEach(function (type) {
    document.addEventListener(type, report, true);
  });
  report();
})();
""".trimIndent()

/** 把分辨率交给预览运行时；未知分辨率时不做任何事。 */
internal fun screenWallResolutionJs(preset: ScreenWallResolutionPreset?): String {
    // A null preset still yields a valid, side-effect-free statement, so callers can always
    // evaluate the result.
    if (preset == null) return "void 0;"
    // The resolution JSON is embedded as a literal; the runtime also writes it to sessionStorage
    // before telling the page.
    return "(function(){var p=window.__screenWallPreview;" +
        "if(p)p.setResolution(${screenWallClientResolutionJson(preset)});})();"
}

/** 返回探测结果对象 {ready, status, errorCode, errorMsg, hasVideo}；运行时未装好时 ready 为 false。 */
internal fun screenWallPreviewProbeJs(): String =
    "(function(){var p=window.__screenWallPreview;return p?p.probe():{ready:false};})();"

/** 解析 evaluateJavascript 回传的探测结果；null、非对象或解析失败时返回 null。 */
internal fun parseScreenWallPreviewProbe(raw: String?): JSONObject? {
    // The literal texts null and undefined count as no result, alongside null or blank input.
    val text = raw?.trim().orEmpty()
    if (text.isEmpty() || text == "null" || text == "undefined") return null
    // 页面若返回了 JSON 字符串，先解开一层引号。
    val json = if (text.startsWith("\"")) parseJsString(text) ?: return null else text
    // Anything that is not a JSON object, such as an array or a number, fails to parse and gives
    // null.
    return runCatching { JSONObject(json) }.getOrNull()
}

/** 返回当前画面的 data:image/jpeg;base64 地址，无画面时为 null。 */
internal fun screenWallCaptureFrameJs(): String =
    "(function(){var p=window.__screenWallPreview;return p?p.capture():null;})();"

/** 把 evaluateJavascript 回传的 JS 字符串（带引号与转义）还原；不是字符串时返回 null。 */
internal fun parseJsString(raw: String?): String? {
    // A blank result or the literal null means the script returned nothing usable.
    if (raw.isNullOrBlank() || raw == "null") return null
    // JSONTokener reads one JSON value and unescapes it, so the quoted text "a\nb" becomes a,
    // newline, b; numbers, objects and malformed input give null.
    return runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull()
}

/** 断开预览会话；运行时未装好时直接调用远程页的 _disconnect。 */
internal fun screenWallDisconnectJs(): String =
    "try{var p=window.__screenWallPreview;if(p){p.disconnect()}" +
        "else if(window.remoteDesktopApp&&window.remoteDesktopApp._disconnect){window.remoteDesktopApp._disconnect()}}catch(e){}"

/** 向预览页下发一次快捷操作（clipboard / openUrl / 其他 id），payload 可为空。 */
internal fun screenWallActionJs(actionId: String, payload: String?): String {
    // The payload becomes a quoted JSON string literal, or JS null when absent, so its text cannot
    // break out of the script.
    val arg = payload?.let(JSONObject::quote) ?: "null"
    // The action id is quoted the same way, and the page-side try/catch swallows any error thrown
    // by the action.
    return "try{var p=window.__screenWallPreview;if(p)p.action(${JSONObject.quote(actionId)},$arg)}catch(e){}"
}

/** JSON 里的布尔标记：true、非零数字或 "true"/"1" 都算真。 */
internal fun JSONObject.jsonFlag(key: String): Boolean =
    when (val value = opt(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> false
    }
