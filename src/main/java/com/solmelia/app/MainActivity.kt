/*
 * Runs the app's single Compose screen and puts each step behind the one before it. A stored
 * privacy decline ends the process before any UI is set. Until the user consents, only the consent
 * dialog renders. After consent, SDK setup runs, a splash may show once per process, and then the
 * navigation host appears and a version check runs once. The check result, the download state and
 * a pending permission rationale are shared Compose state, so the install-permission flow writes
 * its outcome into the update dialog's error text.
 */
package com.solmelia.app

import android.os.Build
import android.os.Bundle
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.solmelia.app.core.AppSdkInitializer
import com.solmelia.app.core.update.ApkUpdateManager
import com.solmelia.app.data.remote.dto.AppVersionData
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.ui.components.clearFocusOnBlankTap
import com.solmelia.app.ui.navigation.AppNavHost
import com.solmelia.app.ui.permission.PermissionRationaleDialog
import com.solmelia.app.ui.permission.PermissionRationaleType
import com.solmelia.app.ui.privacy.PrivacyConsentDialog
import com.solmelia.app.ui.splash.SplashScreen
import com.solmelia.app.ui.theme.YunPcTheme
import com.solmelia.app.ui.update.AppUpdateDialog
import com.solmelia.app.ui.update.AppUpdateDownloadState
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/**
 * MainActivity
 *
 * 类型：Activity 类（UI 入口）
 *
 * 功能：整个应用的 Activity 入口。负责：
 *   1. 在 setContent 前切换主题
 *   2. 调用 enableEdgeToEdge() 开启边到边显示
 *   3. 首次进入 App 时展示 SplashScreen 开场（每进程仅一次）
 *   4. 用户同意隐私政策后调用 AppNavHost()，并检查应用版本更新
 *   5. onDestroy 时释放一键登录 SDK 资源
 *
 * 设计要点：
 *   - hasShownSplashInProcess 用伴生对象记录，同一进程内 Activity 重建时不重播开场
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Kept in the companion object, so it lasts across Activity recreation within one process
         * and resets only when the process starts again.
         */
        private var hasShownSplashInProcess = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // 在 setContent 之前切换客户端主题。
        setTheme(R.style.Theme_云电脑之家)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The two contrast-enforcement window properties exist only from API 29, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= 29) {
            // 功能：关闭系统状态栏/导航栏的对比度校验。
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }

        // Checked before setContent, so a user who declined earlier gets no UI at all on the next
        // launch.
        if (ServiceLocator.privacyConsentStore.hasDeclined()) {
            exitApp()
            return
        }

        // The flag is read and then set before composition starts, so a recreated Activity gets
        // showSplash=false even if the earlier splash was never closed.
        val showSplash = !hasShownSplashInProcess
        hasShownSplashInProcess = true
        setContent {
            // remember keeps values only across recompositions. After Activity recreation this
            // reads the store again, and markAgreed has already updated it.
            var privacyAgreed by remember {
                mutableStateOf(ServiceLocator.privacyConsentStore.hasAgreed())
            }
            var splashVisible by remember { mutableStateOf(showSplash) }
            // 记录是否已经发起过版本检查，避免重复检查。
            var hasCheckedVersion by remember { mutableStateOf(false) }
            // 保存版本检查接口返回结果，只有 needUpdate=true 时才显示弹框。
            var updateVersion by remember { mutableStateOf<AppVersionData?>(null) }
            // 下载状态控制更新弹框中的下载进度与错误提示。
            var downloadState by remember { mutableStateOf<AppUpdateDownloadState>(AppUpdateDownloadState.Idle) }
            var permissionRationale by remember { mutableStateOf<PermissionRationaleType?>(null) }
            val context = LocalContext.current
            // The key is the context, so the manager is rebuilt only when LocalContext changes; it
            // is given the application context rather than the Activity.
            val apkUpdateManager = remember(context) { ApkUpdateManager(context.applicationContext) }
            val coroutineScope = rememberCoroutineScope()
            
            YunPcTheme {
                // Keyed on privacyAgreed, this runs on the first composition and again when
                // consent flips to true. If consent was already stored at launch, initialization
                // happens on the first frame.
                LaunchedEffect(privacyAgreed) {
                    if (privacyAgreed) {
                        AppSdkInitializer.initializeAfterPrivacyConsent()
                    }
                }
                if (!privacyAgreed) {
                    PrivacyConsentDialog(
                        onAgree = {
                            ServiceLocator.privacyConsentStore.markAgreed()
                            privacyAgreed = true
                        },
                        onDecline = {
                            ServiceLocator.privacyConsentStore.markDeclined()
                            exitApp()
                        }
                    )
                } else if (splashVisible) {
                    SplashScreen(onClose = { splashVisible = false })
                } else {
                    // This effect restarts whenever the else branch enters composition.
                    // hasCheckedVersion stops repeats within one composition, but it is remembered
                    // state, so a recreated Activity checks again.
                    LaunchedEffect(Unit) {
                        if (hasCheckedVersion) return@LaunchedEffect
                        hasCheckedVersion = true
                        // 以参数 106 检查应用版本，请求失败时视为无需更新。
                        val version = runCatching {
                            ServiceLocator.siteRepository.checkAppVersion(106)
                        }.getOrNull()
                        // A failed request (null) and needUpdate false or null both leave
                        // updateVersion null, so no dialog shows; only needUpdate=true stores the
                        // data and opens AppUpdateDialog.
                        updateVersion = version.takeIf { it?.needUpdate == true }
                    }
                    // Both dialogs are declared after AppNavHost inside the Box, so they draw over
                    // the navigation content.
                    Box(modifier = Modifier.clearFocusOnBlankTap(), contentAlignment = Alignment.TopStart) {
                        AppNavHost()
                        permissionRationale?.let { rationale ->
                            PermissionRationaleDialog(
                                rationaleType = rationale,
                                onAuthorize = {
                                    permissionRationale = null
                                    val openSettingsResult = runCatching {
                                        // Either outcome ends in an Error state. On failure it
                                        // tells the user to allow installs manually; on success it
                                        // asks them to come back and tap update again, since
                                        // nothing resumes the download after the settings page.
                                        apkUpdateManager.openInstallPermissionSettings()
                                    }
                                    if (openSettingsResult.isFailure) {
                                        downloadState = AppUpdateDownloadState.Error(
                                            "无法打开安装授权页面，请在系统设置中允许安装未知来源应用"
                                        )
                                    }
                                    if (openSettingsResult.isSuccess) {
                                        downloadState = AppUpdateDownloadState.Error("请授权安装未知来源应用后返回继续更新")
                                    }
                                },
                                onCancel = { permissionRationale = null }
                            )
                        }
                        // The dialog stays while updateVersion is non-null; only onDismiss clears
                        // it, and only for versions that are not forced.
                        updateVersion?.let { versionData ->
                            AppUpdateDialog(
                                version = versionData,
                                downloadState = downloadState,
                                onUpdate = {
                                    val downloadUrl = versionData.downloadUrl.orEmpty()
                                    if (downloadUrl.isBlank()) {
                                        // orEmpty turns a null URL into an empty string, so a
                                        // missing URL and a blank one both end here.
                                        downloadState = AppUpdateDownloadState.Error("升级包地址为空，请稍后再试")
                                    } else if (!apkUpdateManager.canRequestPackageInstalls()) {
                                        // Only the rationale opens here. The download starts only
                                        // when the user taps update again once permission is
                                        // granted.
                                        permissionRationale = PermissionRationaleType.InstallApk
                                    } else {
                                        // The scope belongs to this composition, so the download
                                        // is cancelled if this content leaves composition.
                                        coroutineScope.launch {
                                            // Setting 0 first clears any earlier Error and shows a
                                            // progress state at once, before the first callback
                                            // arrives.
                                            downloadState = AppUpdateDownloadState.Downloading(0)
                                            runCatching {
                                                // Each progress callback replaces the state.
                                                // installApk runs only after a file is returned, and
                                                // Idle is set once the install call itself succeeds.
                                                apkUpdateManager.downloadApk(downloadUrl) { progress ->
                                                    downloadState = AppUpdateDownloadState.Downloading(progress)
                                                }
                                            }.onSuccess { apkFile ->
                                                runCatching { apkUpdateManager.installApk(apkFile) }
                                                    .onSuccess { downloadState = AppUpdateDownloadState.Idle }
                                                    .onFailure { error ->
                                                        downloadState = AppUpdateDownloadState.Error(
                                                            error.message ?: "调起安装失败，请稍后重试"
                                                        )
                                                    }
                                            }.onFailure { error ->
                                                downloadState = AppUpdateDownloadState.Error(
                                                    error.message ?: "下载失败，请检查网络后重试"
                                                )
                                            }
                                        }
                                    }
                                },
                                onDismiss = {
                                    if (versionData.force != true) {
                                        // For a forced version dismissal does nothing and the
                                        // dialog stays. Otherwise the dialog closes and the
                                        // download state resets.
                                        updateVersion = null
                                        downloadState = AppUpdateDownloadState.Idle
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    /** 功能：在 Activity 结束时释放一键登录 SDK 持有的资源。 */
    override fun onDestroy() {
        // Only a real finish releases the SDK; a destroy caused by a configuration change keeps
        // it. runCatching keeps a release failure from skipping super.onDestroy.
        if (isFinishing) {
            runCatching { ServiceLocator.oneClickLoginManager.release() }
        }
        super.onDestroy()
    }

    /** 功能：用户拒绝隐私政策时完整结束应用进程。 */
    private fun exitApp() {
        // The task's activities are finished first, then the own process is killed, and
        // exitProcess follows in case the kill has not taken effect yet.
        finishAffinity()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }
}
