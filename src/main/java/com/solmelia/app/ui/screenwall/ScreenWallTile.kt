package com.solmelia.app.ui.screenwall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color as AndroidColor
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import com.solmelia.app.ui.remote.RemoteDesktopLaunch
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.dangerRed
import com.solmelia.app.ui.theme.dividerGray
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.theme.successGreen
import com.solmelia.app.ui.theme.surfaceWhite

/**
 * 屏幕墙上的一块预览：发起过连接后嵌入预览 WebView；未连上时在其上显示最近一帧与状态文字。
 * 点击画面切换选中；右下角可打开远程桌面或移出屏幕墙。
 */
@Composable
fun ScreenWallTile(
    item: ScreenWallItem,
    isSelected: Boolean,
    tileState: ScreenWallTileState,
    tileControl: ScreenWallTileControl,
    resolution: ScreenWallResolutionPreset,
    isVisible: Boolean,
    shouldDefer: Boolean,
    onToggleSelect: () -> Unit,
    onOpenRemote: () -> Unit,
    onRemove: () -> Unit,
    onTileStateChange: (Int, String, String, String, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 延后到首帧之后再挂 WebView，切换到屏幕墙时先把网格画出来。
    var mounted by remember { mutableStateOf(!shouldDefer) }
    if (!mounted) {
        LaunchedEffect(Unit) {
            withFrameNanos { }
            mounted = true
        }
    }
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier
            .padding(4.dp)
            .clip(shape)
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) brandBlue else dividerGray, shape)
            .background(surfaceWhite),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(resolution.width.toFloat() / resolution.height)
                .background(Color.Black),
        ) {
            // Once a connect has been issued the WebView stays in place after a disconnect, so the
            // disconnect reaches the page and the captured frame survives until the next connect.
            if (mounted && (tileControl.credentials != null || tileControl.connectSeq > 0)) {
                ScreenWallPreviewWebView(
                    instanceId = item.instanceId,
                    tileControl = tileControl,
                    resolution = resolution,
                    isVisible = isVisible,
                    onTileStateChange = onTileStateChange,
                    modifier = Modifier.matchParentSize(),
                )
            }
            if (!tileState.connected) {
                ScreenWallPreviewFrameStore.latest(item.instanceId)?.let { frame ->
                    Image(
                        bitmap = frame.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                Text(
                    text = tileStatusText(item, tileState),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp),
                    color = if (tileState.failed) dangerRed else Color.White,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // 盖在 WebView 上，预览不接收触摸，点击只用于选中。
            Box(
                Modifier
                    .matchParentSize()
                    .clickable(onClick = onToggleSelect),
            )
            if (isSelected) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = "已选中",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(20.dp),
                    tint = brandBlue,
                )
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (tileState.connected) successGreen else if (item.online == true) brandBlue else mutedText),
            )
            Text(
                text = item.displayName,
                modifier = Modifier.weight(1f),
                color = inkText,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = "远程桌面",
                modifier = Modifier
                    .clickable(onClick = onOpenRemote)
                    .padding(6.dp)
                    .size(16.dp),
                tint = brandBlue,
            )
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "移出屏幕墙",
                modifier = Modifier
                    .clickable(onClick = onRemove)
                    .padding(6.dp)
                    .size(16.dp),
                tint = mutedText,
            )
        }
    }
}

private fun tileStatusText(item: ScreenWallItem, state: ScreenWallTileState): String =
    when {
        state.status == "connecting" -> "连接中..."
        state.status == ReconnectPendingTileStatus -> "等待重连..."
        state.failed -> state.errorMsg.ifBlank { "连接失败" }
        item.online == false -> "离线"
        item.online == null -> "检测中..."
        else -> "未连接"
    }

private const val ReconnectPendingTileStatus = "reconnect_pending"

/** 挂在 WebView.tag 上，随 WebView 进出缓存池，复用时沿用已下发的序号与分辨率。 */
private class PreviewWebViewTag(
    val applied: ScreenWallWebViewApplied,
    val latestResolution: Array<ScreenWallResolutionPreset?>,
)

@Composable
private fun ScreenWallPreviewWebView(
    instanceId: Int,
    tileControl: ScreenWallTileControl,
    resolution: ScreenWallResolutionPreset,
    isVisible: Boolean,
    onTileStateChange: (Int, String, String, String, Boolean) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val latestControl by rememberUpdatedState(tileControl)
    val assetLoader = remember(context) {
        WebViewAssetLoader.Builder()
            .setDomain(RemoteDesktopLaunch.RemoteAssetDomain)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context.applicationContext))
            .build()
    }
    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            val webView = ScreenWallPreviewWebViewPool.take(instanceId, canReuse = true).webView
                ?.also { (it.parent as? ViewGroup)?.removeView(it) }
                ?: createPreviewWebView(viewContext, instanceId, assetLoader, onTileStateChange)
            ScreenWallPreviewWebViewPool.registerActive(instanceId, webView)
            webView.onResume()
            webView
        },
        update = { webView ->
            val tag = webView.tag as PreviewWebViewTag
            tag.latestResolution[0] = resolution
            tag.applied.visible = isVisible
            applyTileControl(webView, tag.applied, latestControl, resolution)
        },
        onRelease = { webView ->
            (webView.tag as? PreviewWebViewTag)?.applied?.stopPolling()
            // 仍持有凭据时留在池里一段时间，滑回来可直接复用；已断开则立即销毁。
            ScreenWallPreviewWebViewPool.release(instanceId, webView, retain = latestControl.credentials != null)
        },
    )
}

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
private fun createPreviewWebView(
    context: Context,
    instanceId: Int,
    assetLoader: WebViewAssetLoader,
    onTileStateChange: (Int, String, String, String, Boolean) -> Unit,
): WebView {
    val applied = ScreenWallWebViewApplied(instanceId, onTileStateChange)
    val latestResolution = arrayOfNulls<ScreenWallResolutionPreset>(1)
    return WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        tag = PreviewWebViewTag(applied, latestResolution)
        setBackgroundColor(AndroidColor.BLACK)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccess = false
            allowContentAccess = false
        }
        webViewClient = ScreenWallWebViewClient(assetLoader, applied, latestResolution, onTileStateChange, instanceId)
        webChromeClient = ScreenWallChromeClient(applied, latestResolution)
        addJavascriptInterface(applied.bridge, ScreenWallJsBridgeName)
        applied.attach(this)
    }
}

/**
 * 按序号把视图模型的控制下发给 WebView：新凭据载入引导页，分辨率与快捷操作各执行一次。
 * 新会话的引导页已带当前分辨率，之前的快捷操作也不再重放。
 */
private fun applyTileControl(
    webView: WebView,
    applied: ScreenWallWebViewApplied,
    control: ScreenWallTileControl,
    resolution: ScreenWallResolutionPreset,
) {
    if (control.disconnectSeq != applied.disconnectSeq) {
        applied.disconnectSeq = control.disconnectSeq
        webView.evaluateJavascript(screenWallDisconnectJs(), null)
        applied.forgetCapturedFrame()
    }
    val credentials = control.credentials
    if (credentials != null && control.connectSeq != applied.connectSeq) {
        applied.connectSeq = control.connectSeq
        applied.resolutionSeq = control.resolutionSeq
        applied.actionSeq = control.actionSeq
        applied.forgetCapturedFrame()
        webView.loadDataWithBaseURL(ScreenWallPreviewBaseUrl, credentials.bootstrapHtml, "text/html", "utf-8", null)
    }
    if (control.resolutionSeq != applied.resolutionSeq) {
        applied.resolutionSeq = control.resolutionSeq
        webView.evaluateJavascript(screenWallResolutionJs(resolution), null)
    }
    if (control.actionSeq != applied.actionSeq) {
        applied.actionSeq = control.actionSeq
        control.actionId?.let { webView.evaluateJavascript(screenWallActionJs(it, control.actionPayload), null) }
    }
    // A disconnected page reports nothing, so a stale "connecting" cannot block the next connect.
    if (credentials != null) applied.startPolling(webView) else applied.stopPolling()
}
