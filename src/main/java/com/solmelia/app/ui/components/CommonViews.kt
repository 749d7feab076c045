/*
 * Provides two shared Compose pieces: a centered empty-state placeholder and a dialog that shows
 * HTML text. The dialog hands `AppDialog` a title, a 420dp width and a single confirm action that
 * dismisses it. Its body hosts a platform `TextView` through `AndroidView`, because that view can
 * render the HTML spans that `HtmlCompat` produces.
 */
package com.solmelia.app.ui.components

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.solmelia.app.ui.theme.brandBlueLight
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText

@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .padding(vertical = 72.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 72dp box with 4dp padding leaves a 64dp slot, so the 56dp icon sits centered
            // with 4dp to spare on each side.
            Box(
                Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .padding(4.dp),
                contentAlignment = Alignment.Center
            ) {
                // The icon is decorative, so it has no content description and the caption below
                // carries the message.
                Icon(
                    Icons.Outlined.CloudOff,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = brandBlueLight
                )
            }
            Text(text, color = subText, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun ProtocolDialog(title: String, content: String, onDismiss: () -> Unit) {
    // `setTextColor` takes an ARGB `Int`, not a Compose `Color`, so the theme color is converted
    // before the view is built.
    val textColor = inkText.toArgb()
    AppDialog(
        title = title,
        onDismiss = onDismiss,
        width = 420.dp,
        actions = {
            AppDialogActions(
                confirmText = "我知道了",
                onConfirm = onDismiss,
                dismissText = null
            )
        }
    ) {
        // The factory is remembered without keys and runs only when the view is created, so a
        // later change to `textColor` never reaches an existing view.
        val factory = remember {
            { context: Context ->
                TextView(context).apply {
                    setTextColor(textColor)
                    // The plain `textSize` setter takes its value in sp.
                    textSize = 14f
                }
            }
        }
        // Keyed on `content`, so a changed string yields a new update lambda. `AndroidView` then
        // re-parses the HTML into the existing view, and blank input such as spaces shows the
        // placeholder text instead.
        val update = remember(content) {
            { view: TextView ->
                view.text = HtmlCompat.fromHtml(
                    content.ifBlank { "暂无内容" },
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            }
        }
        AndroidView(
            factory = factory,
            update = update
        )
    }
}
