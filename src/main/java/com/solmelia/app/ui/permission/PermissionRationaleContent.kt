/*
 * Maps a rationale type to fixed dialog text and a list of icon-and-text rows, then lays them out
 * inside the shared app dialog. The private extension content() is the only place a type becomes
 * text, so the dialog reads nothing else from the type. onCancel is wired both as the dialog's
 * onDismiss and as the cancel button's handler, while onAuthorize goes only to the confirm button.
 */
package com.solmelia.app.ui.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmelia.app.R
import com.solmelia.app.ui.components.AppDialog
import com.solmelia.app.ui.components.AppDialogActions
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.mutedText
import com.solmelia.app.ui.theme.subText

/**
 * Every string the dialog shows for one rationale type; items may hold any number of rows, drawn
 * in list order.
 */
private data class PermissionRationaleContent(
    val title: String,
    val subtitle: String,
    val items: List<PermissionRationaleItem>,
    val privacyNote: String,
    val confirmText: String
)

/**
 * One row: a drawable resource id for the icon, plus a title and a description shown beside it.
 */
private data class PermissionRationaleItem(
    val iconRes: Int,
    val title: String,
    val description: String
)

/**
 * The when is an exhaustive expression over the enum, so adding a PermissionRationaleType constant
 * will not compile until a matching branch is added here.
 */
private fun PermissionRationaleType.content(): PermissionRationaleContent = when (this) {
    /**
     * The install case has a single row and reuses the app logo as its icon.
     */
    PermissionRationaleType.InstallApk -> PermissionRationaleContent(
        title = "安装权限申请",
        subtitle = "更新应用需要您授权以下权限",
        items = listOf(
            PermissionRationaleItem(
                iconRes = R.drawable.app_logo,
                title = "安装未知应用",
                description = "用于安装下载完成的新版本安装包"
            )
        ),
        privacyNote = "该权限仅在您主动更新应用时使用，不会用于其他用途。",
        confirmText = "去授权"
    )
}

/**
 * 权限用途说明弹框：先说明用途，用户点“去授权”后由调用方跳转系统设置。
 */
@Composable
fun PermissionRationaleDialog(
    rationaleType: PermissionRationaleType,
    onAuthorize: () -> Unit,
    onCancel: () -> Unit
) {
    // Not remembered, so this is rebuilt on every recomposition; it only allocates a few small
    // objects.
    val content = rationaleType.content()
    AppDialog(
        title = content.title,
        onDismiss = onCancel,
        subtitle = content.subtitle,
        actions = {
            AppDialogActions(
                confirmText = content.confirmText,
                onConfirm = onAuthorize,
                dismissText = "取消",
                onDismiss = onCancel
            )
        }
    ) {
        // The spacing applies between the rows and before the privacy note, and the note's 4dp top
        // padding adds to it, giving 16dp above the note.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content.items.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // contentDescription is null, so screen readers skip the icon and rely on the
                    // row title beside it.
                    Image(
                        painter = painterResource(item.iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(item.title, color = inkText, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                        Text(item.description, color = subText, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The note sits after the loop, so it is always last and still shows when items is
            // empty.
            Text(
                text = content.privacyNote,
                modifier = Modifier.padding(top = 4.dp),
                color = mutedText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
