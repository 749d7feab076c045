/*
 * Handles in-app updates in three steps that callers run in order. First it checks or requests the
 * permission to install unknown apps. Then it downloads the package into one fixed cache file and
 * reports progress on the main thread. Last, it hands that file to the system installer through a
 * FileProvider content URI. Every download writes to the same update.apk, so a new download
 * overwrites the last one.
 */
package com.solmelia.app.core.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * 应用内升级：下载安装包到 cacheDir/apk/，通过 FileProvider 调起系统安装。
 */
class ApkUpdateManager(private val context: Context) {

    /**
     * The client is created lazily on the first download, because the permission and install
     * methods never touch the network.
     */
    private val client by lazy { OkHttpClient() }

    /** Android 8.0 以下无“安装未知应用”开关，视为已授权。 */
    fun canRequestPackageInstalls(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    /** 打开本应用的“安装未知应用”设置页；无法打开时抛出异常。 */
    fun openInstallPermissionSettings() {
        // On Android O and later the intent opens this package's own unknown-sources page. Older
        // versions get the general security settings.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * 下载安装包，onProgress 回调 0..100；失败时删除未完成的文件并抛出异常。
     */
    suspend fun downloadApk(url: String, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        // The result of mkdirs is ignored. If the directory cannot be made, opening the output
        // stream throws and the catch below deletes the target.
        val dir = File(context.cacheDir, APK_DIR).apply { mkdirs() }
        val target = File(dir, APK_FILE_NAME)
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("下载失败（HTTP ${response.code}）")
                val body = response.body ?: throw IOException("下载失败，安装包为空")
                // contentLength is -1 when the server sends no length. In that case the loop
                // reports no intermediate progress and only the final 100 arrives.
                val total = body.contentLength()
                var lastProgress = -1
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var read: Int
                        var downloaded = 0L
                        while (input.read(buffer).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                            downloaded += read
                            if (total > 0) {
                                // For example, 5,242,880 of 10,485,760 bytes gives 50. A callback
                                // fires only when the percentage changes, so the loop makes at
                                // most 101 main-thread switches.
                                val progress = (downloaded * 100 / total).toInt().coerceIn(0, 100)
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    withContext(Dispatchers.Main) { onProgress(progress) }
                                }
                            }
                        }
                    }
                }
                // This is sent after the stream ends, even with an unknown length, so callers
                // always get 100, possibly twice.
                withContext(Dispatchers.Main) { onProgress(100) }
            }
            target
        } catch (e: Throwable) {
            target.delete()
            throw e
        }
    }

    /** 通过 FileProvider 调起系统安装界面。 */
    fun installApk(file: File) {
        // The authority must match a FileProvider declared in the manifest whose paths cover
        // cacheDir/apk. Otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, and NEW_TASK
        // allows a non-Activity context.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    private companion object {
        const val FILE_PROVIDER_AUTHORITY = "com.solmelia.app.fileprovider"
        const val APK_DIR = "apk"
        const val APK_FILE_NAME = "update.apk"
    }
}
