/*
 * Shows a modal dialog that reports profile creation: a loading indicator with a percentage bar
 * while the status is Creating, then a result icon and one button for Success, Failed or Pending.
 * The caller drives the dialog through status and progressPercent and gets onDismiss only after
 * status has left Creating, either from the button or from a back press.
 * ProfileCreateProgressDialog builds the card and fades and scales it in once on first
 * composition. ProfileCreateProgressIcon picks the icon for each status and replays a small scale
 * animation whenever a final status arrives. ProfileCreateProgressBar turns the percentage into a
 * clamped fill with a looping highlight.
 */
package com.solmelia.app.ui.profile

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.AppLoadingSize
import com.solmelia.app.ui.components.appLoadingOrange
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import kotlinx.coroutines.delay

/** 账号创建进度：创建中，或最终的成功、失败、待确认。 */
enum class ProfileCreateProgressStatus { Creating, Success, Failed, Pending }

/**
 * Renders the whole dialog from its arguments and keeps only the entry-animation flag itself, so a
 * new status, title, description or percentage takes effect on the next recomposition;
 * progressPercent is only read while status is Creating.
 */
@Composable
fun ProfileCreateProgressDialog(
    status: ProfileCreateProgressStatus,
    title: String,
    description: String,
    progressPercent: Int,
    onDismiss: () -> Unit
) {
    // Starts false so the first frame uses the entry targets (scale 0.92, alpha 0), and the flip
    // below animates the card to its full size and opacity.
    var entered by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per time the dialog enters composition; later status changes
    // do not replay the entry animation, and if entered never became true the card would stay
    // fully transparent.
    LaunchedEffect(Unit) {
        entered = true
    }

    // Both values run linearly over 260 ms, so scale moves from 0.92 to 1 while alpha moves from 0
    // to 1 in step.
    val popScale by animateFloatAsState(
        targetValue = if (entered) 1f else 0.92f,
        animationSpec = tween(260, easing = LinearEasing),
        label = "progress-pop-scale"
    )
    val popAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(260, easing = LinearEasing),
        label = "progress-pop-alpha"
    )

    // Outside clicks never dismiss; back press and onDismissRequest both pass through only when
    // status is not Creating, so a caller cannot be told to close mid-creation.
    Dialog(
        onDismissRequest = {
            // The dialog cannot be dismissed while the profile is still being created
            if (status != ProfileCreateProgressStatus.Creating) {
                onDismiss()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = status != ProfileCreateProgressStatus.Creating,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Full-screen dimming scrim; usePlatformDefaultWidth = false above lets it cover the
        // window instead of the default dialog width.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f)),
            contentAlignment = Alignment.Center
        ) {
            // The card is at most 320 dp wide. graphicsLayer comes before clip and background, so
            // the pop animation scales and fades the white rounded card together with its content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 320.dp)
                    .padding(horizontal = 20.dp)
                    .graphicsLayer {
                        scaleX = popScale
                        scaleY = popScale
                        alpha = popAlpha
                    }
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .padding(horizontal = 28.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ProfileCreateProgressIcon(status = status)
                Text(
                    text = title,
                    modifier = Modifier.padding(top = 16.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = inkText,
                    textAlign = TextAlign.Center
                )
                // Bottom gap is 20 dp above the progress bar while Creating and 24 dp above the
                // button otherwise.
                Text(
                    text = description,
                    modifier = Modifier.padding(top = 8.dp, bottom = if (status == ProfileCreateProgressStatus.Creating) 20.dp else 24.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = subText,
                    textAlign = TextAlign.Center,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight
                )

                // Creating shows the bar and the raw percentage text; any other status replaces
                // both with a single dismiss button.
                if (status == ProfileCreateProgressStatus.Creating) {
                    ProfileCreateProgressBar(progressPercent = progressPercent)
                    Text(
                        text = "$progressPercent%",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = brandBlue,
                        fontWeight = FontWeight.SemiBold
                    )
                } else {
                    // Calls onDismiss directly, which is valid because this branch is reached only
                    // when status is not Creating.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (status == ProfileCreateProgressStatus.Failed) {
                                // Failed uses this fixed container color; Success and Pending
                                // share brandBlue.
                                Color(0xFFEF4444)
                            } else {
                                brandBlue
                            }
                        )
                    ) {
                        // Success gets its own label; Failed and Pending share the other one.
                        Text(
                            text = if (status == ProfileCreateProgressStatus.Success) "完成" else "我知道了",
                            modifier = Modifier.padding(vertical = 2.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fills a 72 dp box with the loading indicator for Creating or a tinted circle with an icon for
 * the three final statuses, all of which share iconScale.
 */
@Composable
private fun ProfileCreateProgressIcon(
    status: ProfileCreateProgressStatus
) {
    // Keyed on status, so every status change begins with the flag reset to false before the
    // effect below runs.
    var resultVisible by remember(status) { mutableStateOf(false) }
    // Replays the pop-in of the result icon whenever a final status arrives
    LaunchedEffect(status) {
        // Creating needs no replay because its scale target is always 1; for a final status, the
        // 50 ms delay lets the false target register before true brings the target back to 1.
        if (status != ProfileCreateProgressStatus.Creating) {
            resultVisible = false
            delay(50)
            resultVisible = true
        }
    }
    // Coming from Creating (scale 1), the target drops to 0.92 for about 50 ms and then returns to
    // 1. With a linear 300 ms tween, that is a dip of roughly 0.08 × 50 / 300 ≈ 0.013, to about
    // 0.987, before easing back to full size.
    val iconScale by animateFloatAsState(
        targetValue = if (status == ProfileCreateProgressStatus.Creating || resultVisible) 1f else 0.92f,
        animationSpec = tween(300, easing = LinearEasing),
        label = "result-icon-scale"
    )

    Box(
        modifier = Modifier.size(72.dp),
        contentAlignment = Alignment.Center
    ) {
        // Only the three result branches apply iconScale; the loading indicator is never scaled.
        when (status) {
            ProfileCreateProgressStatus.Creating -> AppLoadingIndicator(
                size = AppLoadingSize.Page,
                color = appLoadingOrange
            )
            ProfileCreateProgressStatus.Success -> {
                ProfileResultIconCircle(
                    background = Color(0xFFE9F9EF),
                    modifier = Modifier.graphicsLayer {
                        scaleX = iconScale
                        scaleY = iconScale
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
            ProfileCreateProgressStatus.Failed -> {
                ProfileResultIconCircle(
                    background = Color(0xFFFDECED),
                    modifier = Modifier.graphicsLayer {
                        scaleX = iconScale
                        scaleY = iconScale
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
            ProfileCreateProgressStatus.Pending -> {
                ProfileResultIconCircle(
                    background = Color(0xFFFFF7ED),
                    modifier = Modifier.graphicsLayer {
                        scaleX = iconScale
                        scaleY = iconScale
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * Gives the caller's modifier first, so the scale from graphicsLayer applies to the circle's size,
 * clip and background together.
 */
@Composable
private fun ProfileResultIconCircle(
    background: Color,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(background),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * The fill width follows progressPercent, animated over 250 ms, while the highlight loops
 * independently every 1200 ms.
 */
@Composable
private fun ProfileCreateProgressBar(
    progressPercent: Int
) {
    val transition = rememberInfiniteTransition(label = "progress-shimmer")
    // Runs linearly from -1 to 2 and restarts. Because the offsets below use pixels, the 120 px
    // band moves from -200..-80 px (fully left of the bar) to 400..520 px, so on narrow bars part
    // of each cycle shows no highlight.
    val shimmer by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing)
        ),
        label = "shimmer-offset"
    )
    // Converts the percentage to a fraction, for example 45 to 0.45; each new value animates from
    // the current width instead of jumping.
    val fillFraction by animateFloatAsState(
        targetValue = progressPercent / 100f,
        animationSpec = tween(250, easing = LinearEasing),
        label = "progress-width"
    )

    // 6 dp track with fully rounded ends; the filled part is drawn inside it starting from the
    // left edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFE6EFFD))
    ) {
        // coerceIn keeps out-of-range input drawable, so 130 fills the whole track and -5 shows no
        // fill, even though the text still prints the raw number.
        Box(
            modifier = Modifier
                .fillMaxWidth(fillFraction.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(RoundedCornerShape(999.dp))
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFF3B82F6),
                            Color(0xFF60A5FA)
                        )
                    )
                )
        ) {
            // Moving highlight sweeping across the filled part of the bar
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0f),
                                Color.White.copy(alpha = 0.45f),
                                Color.White.copy(alpha = 0f)
                            ),
                            start = Offset(shimmer * 200f, 0f),
                            end = Offset(shimmer * 200f + 120f, 0f)
                        )
                    )
            )
        }
    }
}
