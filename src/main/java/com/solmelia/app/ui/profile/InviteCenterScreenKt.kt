package com.solmelia.app.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.theme.inkText

@Composable
internal fun InviteTopBar(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = inkText
        )
    }
}

@Composable
internal fun InviteLoadingState() {
    // A fixed 360 dp height keeps the area's size while content loads.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp),
        contentAlignment = Alignment.Center
    ) {
        AppPageLoading()
    }
}

@Composable
internal fun InviteFirstScreenBackground(
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier = modifier) {
        // Sizes in pixels, taken straight from the constraints
        val widthPx = constraints.maxWidth.toFloat()
        // Height is at least 1 px so the gradient ends below never collapse to zero length when
        // the box has no height; width is not clamped, so a zero width gives zero radii.
        val heightPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)

        // The diagonal ends at 72% of the width and the full height: a 400×800 px box ends at
        // (288, 800).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colorStops = arrayOf(
                            0f to InviteHeroWarmStart,
                            0.28f to InviteHeroWarmMid,
                            0.58f to InviteHeroCoolMid,
                            0.82f to InviteHeroCoolEnd,
                            1f to InvitePageBg
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(widthPx * 0.72f, heightPx)
                    )
                )
        )

        // Soft glow spots and thin rings over the hero gradient
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Radii scale with width only, while centers use both axes. The brush center and
            // radius match the circle's, so each glow fades out exactly at its edge. For 400×800
            // px, this glow has radius 208 at (368, 64).
            val goldRadius = widthPx * 0.52f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(InviteGoldGlow.copy(alpha = 0.34f), Color.Transparent),
                    center = Offset(widthPx * 0.92f, heightPx * 0.08f),
                    radius = goldRadius
                ),
                radius = goldRadius,
                center = Offset(widthPx * 0.92f, heightPx * 0.08f)
            )

            val purpleRadius = widthPx * 0.48f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(InvitePurpleGlow.copy(alpha = 0.16f), Color.Transparent),
                    center = Offset(widthPx * 0.08f, heightPx * 0.78f),
                    radius = purpleRadius
                ),
                radius = purpleRadius,
                center = Offset(widthPx * 0.08f, heightPx * 0.78f)
            )

            val coralRadius = widthPx * 0.36f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(InviteCoralGlow.copy(alpha = 0.14f), Color.Transparent),
                    center = Offset(widthPx * 0.62f, heightPx * 0.42f),
                    radius = coralRadius
                ),
                radius = coralRadius,
                center = Offset(widthPx * 0.62f, heightPx * 0.42f)
            )

            val blueRadius = widthPx * 0.30f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(InviteBlueGlow.copy(alpha = 0.10f), Color.Transparent),
                    center = Offset(widthPx * 0.22f, heightPx * 0.18f),
                    radius = blueRadius
                ),
                radius = blueRadius,
                center = Offset(widthPx * 0.22f, heightPx * 0.18f)
            )

            // Stroke widths here are raw pixels, not dp, so the rings look thinner on denser
            // screens.
            drawCircle(
                color = Color.White.copy(alpha = 0.45f),
                radius = widthPx * 0.11f,
                center = Offset(widthPx * 0.78f, heightPx * 0.55f),
                style = Stroke(width = 1.5f)
            )
            drawCircle(
                color = InviteVioletGlow.copy(alpha = 0.18f),
                radius = widthPx * 0.07f,
                center = Offset(widthPx * 0.86f, heightPx * 0.62f),
                style = Stroke(width = 1.2f)
            )
        }

        // Drawn after the Canvas, so it lies over the glows: a white sheen at the top and a fade
        // into InvitePageBg at the bottom, ending at heightPx.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.White.copy(alpha = 0.18f),
                            0.22f to Color.Transparent,
                            0.72f to Color.Transparent,
                            1f to InvitePageBg
                        ),
                        startY = 0f,
                        endY = heightPx
                    )
                )
        )
    }
}
