/*
 * Shows an app-update prompt on top of AppDialog. AppUpdateDialog turns the version data and the
 * download state into force and downloading flags. The same flags drive the dialog's outside
 * dismissal and the buttons in UpdateDialogActions, so the two stay in step. The body stacks a
 * hero row, the release notes, an optional forced-update notice and a block that switches on
 * AppUpdateDownloadState. None of these composables hold state, so the caller must pass a new
 * downloadState for progress or errors to change, and must run onUpdate and onDismiss itself.
 */
package com.solmelia.app.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solmelia.app.data.remote.dto.AppVersionData
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.dangerRed
import com.solmelia.app.ui.theme.dividerGray
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.theme.warningOrange

/**
 * Renders one update prompt for the given version. Recomposing with a new downloadState is the
 * only way its body and buttons change.
 */
@Composable
fun AppUpdateDialog(
    version: AppVersionData,
    downloadState: AppUpdateDownloadState,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    // A null force value counts as not forced, because only an explicit true matches.
    val force = version.force == true
    // Error and Idle both count as not downloading, so after a failure the dialog can be dismissed
    // again and the update button is enabled.
    val downloading = downloadState is AppUpdateDownloadState.Downloading
    // A null or blank versionName falls back to a placeholder label. The same label feeds both the
    // subtitle and the hero, and both put a "v" in front of it.
    val versionLabel = version.versionName?.takeIf { it.isNotBlank() } ?: "新版本"
    AppDialog(
        title = "发现新版本",
        onDismiss = {
            if (!force && !downloading) {
                // Dismissal from outside the dialog reaches the caller only when the update is
                // optional and no download is running. This matches the dismissible flag passed
                // below.
                onDismiss()
            }
        },
        subtitle = "v" + versionLabel +
            " 已准备好，升级后体验更稳定",
        width = 420.dp,
        dismissible = !force && !downloading,
        actions = {
            UpdateDialogActions(
                force = force,
                isDownloading = downloading,
                onUpdate = onUpdate,
                onDismiss = onDismiss
            )
        }
    ) {
        // A 14dp gap separates the hero, notes, notice and download block, and an absent notice
        // leaves no empty slot.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            UpdateHero(versionName = versionLabel, force = force)
            // Null or blank release notes are replaced by a generic message, so the card is never
            // empty.
            UpdateContentCard(content = version.updateContent?.takeIf { it.isNotBlank() }
                ?: "本次更新优化了应用体验，建议立即升级。")

            if (force) {
                // Shown only for forced updates. It sits alongside the dismiss button being
                // dropped in UpdateDialogActions.
                ForceUpdateNotice()
            }

            // Always placed; it draws nothing while the state is Idle.
            DownloadStateBlock(downloadState = downloadState)
        }
    }
}

@Composable
private fun UpdateHero(
    versionName: String,
    force: Boolean
) {
    // The hero row clips and borders with the same 18dp shape, so the background and outline share
    // rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(brandBlueLight)
            .border(1.dp, Color(0xFFD9E8FF), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(brandBlue)
                .semantics {
                    // The description sits on the circle rather than the Icon, whose own
                    // description is null, so screen readers announce the graphic once.
                    contentDescription = "应用升级图标"
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.CloudDownload,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.White
            )
        }
        // weight(1f) gives the text column the width left after the 54dp circle and its 12dp start
        // padding.
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Text(
                text = "云电脑之家 v$versionName",
                color = inkText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            // The second line changes wording with force, telling users whether upgrading is
            // required or only advised.
            Text(
                text = if (force) "当前版本需要升级后继续使用" else "建议升级以获得更好的使用体验",
                modifier = Modifier.padding(top = 4.dp),
                color = subText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun UpdateContentCard(content: String) {
    // The release-notes card uses a heading over the body text, with 8dp between them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF8FAFC))
            .border(1.dp, dividerGray, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "更新内容",
            color = inkText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = content,
            modifier = Modifier.padding(top = 8.dp),
            color = subText,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun ForceUpdateNotice() {
    // A full-width warning strip that is only composed when force is true.
    Text(
        text = "此版本为强制更新，完成升级前暂不能继续使用应用。",
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFFF1F2))
            .border(1.dp, Color(0xFFFFCDD2), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = dangerRed,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun DownloadStateBlock(downloadState: AppUpdateDownloadState) {
    when (downloadState) {
        // Idle adds nothing to the layout, so the column's spacing does not reserve space for it.
        AppUpdateDownloadState.Idle -> Unit
        is AppUpdateDownloadState.Downloading -> {
            // Clamps the raw percentage so that the label and the bar agree. For example, 130
            // shows as 100% and -5 shows as 0%.
            val progress = downloadState.progress.coerceIn(0, 100)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        // One description covers the whole block and includes the clamped
                        // percentage, for example "更新包下载进度 42%".
                        contentDescription = "更新包下载进度 ${progress}%"
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "正在下载安装包",
                        color = inkText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = "${progress}%",
                        color = brandBlue,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Float division maps the clamped percentage onto the bar's 0..1 range, so 42
                // becomes 0.42. The 999dp corner radius rounds both ends fully.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(999.dp)),
                    color = brandBlue,
                    trackColor = brandBlueLight
                )
            }
        }

        is AppUpdateDownloadState.Error -> {
            // The error message is shown as given and centred, in a warning-coloured strip.
            Text(
                text = downloadState.message,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFFFFBEB))
                    .border(1.dp, Color(0xFFFDE68A), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = warningOrange,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun UpdateDialogActions(
    force: Boolean,
    isDownloading: Boolean,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    // While downloading, the confirm button shows a progress label and is disabled, so onUpdate
    // cannot fire twice. The dismiss button is disabled at the same time. For forced updates the
    // dismiss text is null, and onDismiss is still passed through.
    AppDialogActions(
        confirmText = if (isDownloading) "下载中..." else "立即更新",
        onConfirm = onUpdate,
        confirmEnabled = !isDownloading,
        dismissText = if (force) null else "稍后",
        onDismiss = onDismiss,
        dismissEnabled = !isDownloading
    )
}
