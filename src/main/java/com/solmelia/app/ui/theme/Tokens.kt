/*
 * Defines the shared look of the Compose screens: fixed colors, three gradient brushes built from
 * them, the default Material3 typography with three derived text styles, and fixed gutter and
 * card-shape sizes. Every value is a top-level or object-level val or a pure function, so screens
 * read them directly with no setup or call order. The gradient functions build a new Brush on each
 * call, while the Typography extensions copy a base style with new sizes each time they are read.
 */
package com.solmelia.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 品牌色与文字色：ColorScheme 与各页面直接引用。
val brandBlue = Color(0xFF2450FF)
val brandBlueLight = Color(0xFFEFF4FF)
val brandBlueDark = Color(0xFF1A3BC4)
val ctaBlue = Color(0xFF3B82F6)
val appBackground = Color(0xFFF5F7FA)
val inkText = Color(0xFF1F2937)
val surfaceWhite = Color(0xFFFFFFFF)
val subText = Color(0xFF6B7280)
val mutedText = Color(0xFF9CA3AF)
val dangerRed = Color(0xFFDC2626)
val dividerGray = Color(0xFFE5E7EB)

// 深色模式。
val darkBackground = Color(0xFF0B1220)
/**
 * darkInk uses the same literal as dividerGray but is its own val, so changing one does not change
 * the other.
 */
val darkInk = Color(0xFFE5E7EB)
val darkSurface = Color(0xFF111827)

// 页面渐变顶色（认证页状态栏同色）。
val gradientTop = Color(0xFFDCE8FF)

// 强调色。
val ctaOrange = Color(0xFFF37021)
val ctaRed = Color(0xFFEF4444)
val accentCoral = Color(0xFFFF6B6B)
val inkMuted = Color(0xFF4B5563)
val inputFill = Color(0xFFF3F6FB)
val successGreen = Color(0xFF16A34A)
val warningOrange = Color(0xFFF97316)

// 大写别名：部分页面沿用的写法（JVM 名与小写版本区分）。
@get:JvmName("getBrandBlueAlias")
val BrandBlue = brandBlue
/**
 * Each uppercase alias needs its own getter name because, for example, BrandBlue and brandBlue
 * would both compile to getBrandBlue in the same file class and clash on the JVM.
 */
@get:JvmName("getInkTextAlias")
val InkText = inkText
@get:JvmName("getSubTextAlias")
val SubText = subText
@get:JvmName("getMutedTextAlias")
val MutedText = mutedText
@get:JvmName("getSurfaceWhiteAlias")
val SurfaceWhite = surfaceWhite
@get:JvmName("getDangerRedAlias")
val DangerRed = dangerRed
@get:JvmName("getDividerGrayAlias")
val DividerGray = dividerGray
@get:JvmName("getSuccessGreenAlias")
val SuccessGreen = successGreen

// 页面背景：顶部浅蓝渐变到页面底色。
fun appPageGradient(): Brush = Brush.verticalGradient(listOf(gradientTop, appBackground))

// 主操作按钮渐变（橙）。
fun ctaGradient(): Brush = Brush.horizontalGradient(listOf(Color(0xFFFF9A44), ctaOrange))

// 商城强调渐变：选中分类、角标与头图。
fun mallAccentGradient(): Brush = Brush.horizontalGradient(listOf(Color(0xFFFFA24C), ctaOrange))

// 应用字体：Material3 默认排版。
val appTypography = Typography()

// 底部标签栏文字。
val Typography.tabBarLabel: TextStyle
    get() = labelSmall.copy(fontSize = 11.sp, lineHeight = 14.sp)

// 小标签（如“已实名”）。
val Typography.captionTag: TextStyle
    get() = labelSmall.copy(fontSize = 10.sp, lineHeight = 12.sp)

// 统计数字。
val Typography.statValue: TextStyle
    get() = titleLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold)

// H5 页面对齐的水平留白。
object H5Gutter {
    // These are separate vals even where they hold the same 16.dp, so one page's gutter can change
    // without touching the others.
    val mallContent: Dp = 12.dp
    val cloudShopScroll: Dp = 16.dp
    val promoPageInner: Dp = 16.dp
}

object AppShape {
    /**
     * One 12.dp radius applies to all four corners of every card that uses this shape.
     */
    val card: Shape = RoundedCornerShape(12.dp)
}
