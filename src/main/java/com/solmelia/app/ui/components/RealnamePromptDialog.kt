/*
 * Shows a modal prompt over a dimmed full-window backdrop, with an image, caller-supplied hint
 * text, a confirm button and a cancel link. The backdrop click, the cancel text, back press and
 * outside click all call onDismiss, while only the button calls onConfirm. The card swallows its
 * own taps so they never reach the backdrop's dismiss handler.
 */
package com.solmelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solmelia.app.R
import com.solmelia.app.ui.theme.BrandBlue
import com.solmelia.app.ui.theme.SubText
import com.solmelia.app.ui.theme.SurfaceWhite

/**
 * onConfirm defaults to onDismiss, so a caller passing only onDismiss gets a button that just
 * closes the dialog.
 */
@Composable
fun RealnamePromptDialog(
    hint: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit = onDismiss,
) {
    // usePlatformDefaultWidth = false lets the content span the whole window instead of the
    // platform's default dialog width, so the backdrop Box below can cover the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // This Box is the backdrop: a 55% black layer where any tap dismisses. Its horizontal
        // padding keeps the card at least 28dp from each side of the window.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(onClick = onDismiss)
                .padding(horizontal = 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The empty clickable at the end consumes taps that land on the card, so they do not
            // fall through to the backdrop's onDismiss.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 320.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(SurfaceWhite)
                    .clickable(onClick = {}),
            ) {
                // With a null contentDescription, accessibility services treat the image as
                // decorative. FillWidth scales it to the card width while keeping its aspect
                // ratio.
                Image(
                    painter = painterResource(R.drawable.ic_realname_prompt),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                )

                Text(
                    text = hint,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 20.dp),
                    color = SubText,
                    textAlign = TextAlign.Start,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // A 999dp corner radius is larger than half of any normal button height, so the
                // ends are fully rounded into a pill shape.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
                ) {
                    Text("前往实名认证")
                }

                // Padding comes before clickable, so only the text itself is tappable and its 14dp
                // top and 20dp bottom margins are not.
                Text(
                    text = "取消",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 14.dp, bottom = 20.dp)
                        .clickable(onClick = onDismiss),
                    color = SubText,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
