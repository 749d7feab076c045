/*
 * Provides one animated spinner and thin wrappers for whole-page, inline-with-text,
 * pull-to-refresh, button and list-footer loading states. Each wrapper picks an AppLoadingSize,
 * whose container and stroke dimensions are converted to pixels when drawing, plus a color, then
 * delegates to AppLoadingIndicator. That composable runs a single infinite transition producing
 * three rotation angles and hands each one to drawSpinnerRing, which draws one concentric arc.
 */
package com.solmelia.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.subText

// 全局加载色：整页加载、下拉刷新与列表底部加载共用。
val appLoadingOrange = Color(0xFFFB8C00)

// 三层圆环各绘制一段从 12 点钟方向开始的 90° 弧，并以不同速度旋转。
@Composable
fun AppLoadingIndicator(
    modifier: Modifier = Modifier,
    size: AppLoadingSize = AppLoadingSize.Inline,
    color: Color = brandBlue
) {
    // The durations of 1600, 2400 and 1200 ms with linear easing give each ring a constant speed,
    // so the inner ring turns fastest and the middle slowest. After 1200 ms, for example, the
    // inner ring has made a full turn, the outer 270° and the middle 180°.
    val transition = rememberInfiniteTransition(label = "app-loading")
    val outerRotation by transition.animateFloat(0f, 360f, infiniteRepeatable(tween(1600, easing = LinearEasing)), label = "loading-rotation-outer")
    val middleRotation by transition.animateFloat(0f, 360f, infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "loading-rotation-middle")
    val innerRotation by transition.animateFloat(0f, 360f, infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "loading-rotation-inner")

    Box(modifier = modifier.size(size.container), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Dp values are converted here because toPx needs the density that DrawScope supplies.
            val stroke = size.stroke.toPx()
            val containerDiameter = size.container.toPx()

            drawSpinnerRing(containerDiameter, stroke, outerRotation, color)
            // Ring diameters are fixed fractions of the container, so a 150 px container gives
            // rings of 150, 140 and 120 px, all drawn with the same stroke width.
            drawSpinnerRing(containerDiameter * 140f / 150f, stroke, middleRotation, color)
            drawSpinnerRing(containerDiameter * 120f / 150f, stroke, innerRotation, color)
        }
    }
}

// 在画布中心绘制一段按 rotation 旋转的圆弧，弧线完全落在 diameter 范围内。
private fun DrawScope.drawSpinnerRing(diameter: Float, strokeWidth: Float, rotation: Float, color: Color) {
    // The stroke is centered on the arc path, so the arc box is shrunk by one stroke width and
    // shifted by half a stroke. With diameter 100 and stroke 4, the box is 96 px and the stroke's
    // outer edge reaches exactly 100 px.
    val arcSize = Size(diameter - strokeWidth, diameter - strokeWidth)
    // Centers the ring's box in the canvas, so smaller rings sit inside larger ones around the
    // same point.
    val topLeft = Offset((this.size.width - diameter) / 2f + strokeWidth / 2f, (this.size.height - diameter) / 2f + strokeWidth / 2f)
    // Rotating about the canvas center turns the arc about its own center, because the arc box is
    // centered there.
    withTransform({
        rotate(rotation, center)
    }) {
        // Butt caps keep the stroke from extending past the 90° sweep at either end.
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Butt)
        )
    }
}

// 整页加载：铺满并居中显示大号加载图标。
@Composable
fun AppPageLoading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppLoadingIndicator(size = AppLoadingSize.Page, color = appLoadingOrange)
    }
}

// 加载图标与文案横向居中排列。
@Composable
fun AppInlineLoading(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = brandBlue,
    indicatorSize: AppLoadingSize = AppLoadingSize.Inline
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        AppLoadingIndicator(size = indicatorSize, color = color)
        // The label always uses subText, whatever color is passed for the indicator; the 10 dp
        // padding separates it from the spinner.
        Text(text = text, modifier = Modifier.padding(start = 10.dp), color = subText, style = MaterialTheme.typography.bodyMedium)
    }
}

// 刷新中固定为进度 1，否则按下拉比例显示；进度过小时不绘制。
@Composable
fun AppPullRefreshIndicator(isRefreshing: Boolean, pullFraction: Float, modifier: Modifier = Modifier) {
    // A pull beyond the threshold, such as 1.5, is clamped to 1.
    val progress = if (isRefreshing) 1f else pullFraction.coerceIn(0f, 1f)
    // Returning early emits nothing, so no spinner or animation exists while progress is at or
    // below 0.02.
    if (progress <= 0.02f) return
    // As progress goes from 0 to 1, the offset moves from -18 dp to +12 dp and the scale from 0.88
    // to 1.0. At progress 0.5 that gives -3 dp and 0.94.
    AppLoadingIndicator(
        modifier = modifier
            .offset(y = (progress * 30f - 18f).dp)
            .graphicsLayer {
                // Opacity tracks progress directly, so the spinner fades in as the user pulls.
                alpha = progress
                val scale = 0.88f + progress * 0.12f
                scaleX = scale
                scaleY = scale
            },
        size = AppLoadingSize.Refresh,
        color = appLoadingOrange
    )
}

/**
 * White Button-sized variant, overriding the brandBlue default.
 */
@Composable
fun AppButtonLoadingIndicator(modifier: Modifier = Modifier) {
    AppLoadingIndicator(modifier = modifier, size = AppLoadingSize.Button, color = Color.White)
}

// 列表尾部加载复用同一图标，横向居中。
@Composable
fun AppLoadingFooterContent(modifier: Modifier = Modifier) {
    // Filling the width makes the centering span the whole list row.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        AppLoadingIndicator(size = AppLoadingSize.Inline, color = appLoadingOrange)
    }
}
