/*
 * Defines the light and dark color schemes and wraps content in MaterialTheme with font scaling
 * pinned to 1 and ripples turned off. It also adds Activity extensions that set system bar colors
 * and icon brightness through window flags and the insets controller. restoreAuthStatusBar and
 * AppStatusBarStyle both end in applyAppStatusBar. The window is shared state, so whichever call
 * runs last decides the bar style.
 */
package com.solmelia.app.ui.theme

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solmelia.app.ui.util.findActivity

// 浅色 / 深色 ColorScheme；未列出的字段沿用 Material3 默认值。
private val LightColors = lightColorScheme(
    primary = brandBlue,
    onPrimary = Color.White,
    primaryContainer = brandBlueLight,
    onPrimaryContainer = brandBlueDark,
    secondary = ctaBlue,
    onSecondary = Color.White,
    background = appBackground,
    onBackground = inkText,
    surface = surfaceWhite,
    onSurface = inkText,
    surfaceVariant = brandBlueLight,
    onSurfaceVariant = subText,
    error = dangerRed,
    onError = Color.White,
    outline = dividerGray,
)

/**
 * Compared with the light scheme, primaryContainer and onPrimaryContainer swap roles here, and
 * secondary reuses brandBlue.
 */
private val DarkColors = darkColorScheme(
    primary = brandBlue,
    onPrimary = Color.White,
    primaryContainer = brandBlueDark,
    onPrimaryContainer = brandBlueLight,
    secondary = brandBlue,
    onSecondary = Color.White,
    background = darkBackground,
    onBackground = darkInk,
    surface = darkSurface,
    onSurface = darkInk,
    surfaceVariant = darkSurface,
    onSurfaceVariant = mutedText,
    error = dangerRed,
    onError = Color.White,
    outline = Color(0xFF1F2937),
)

/**
 * 应用主题包装。
 *
 * 在 MaterialTheme 外层提供：
 *   ① LocalDensity.fontScale = 1f  ← 系统字号档不放大 sp
 *   ② LocalDensity.density 沿用当前值
 *   ③ LocalRippleConfiguration = null，关闭默认涟漪
 */
@Composable
fun YunPcTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val scheme = if (darkTheme) DarkColors else LightColors
    // The outer density is read before the override, so only fontScale changes and dp sizes stay
    // as they were.
    val current = LocalDensity.current
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.material3.LocalRippleConfiguration provides null,
        LocalDensity provides Density(density = current.density, fontScale = 1f),
    ) {
        // MaterialTheme sits inside the providers, so its typography sees fontScale 1 and sp text
        // ignores the system font size setting.
        MaterialTheme(colorScheme = scheme, typography = appTypography, content = content)
    }
}

/**
 * 设置状态栏/导航栏颜色与图标明暗；同时关闭系统对比度强制，并清除半透明状态栏 flag。
 */
fun Activity.applyAppStatusBar(
    darkIcons: Boolean,
    statusBarColor: Color = Color.Transparent,
    navigationBarColor: Color? = null,
    navigationBarDarkIcons: Boolean = darkIcons,
) {
    // The window must draw system bar backgrounds for the statusBarColor and navigationBarColor
    // writes below to take effect.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    // A translucent status flag that is left set would override the color written below.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    // Both contrast-enforcement properties exist only from API 29 (Q).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }
    window.statusBarColor = statusBarColor.toArgb()
    // Passing null leaves the current navigation bar color untouched, as restoreAuthStatusBar
    // does.
    if (navigationBarColor != null) {
        window.navigationBarColor = navigationBarColor.toArgb()
    }

    val controller = WindowCompat.getInsetsController(window, window.decorView)
    // A light appearance means dark icons, so darkIcons = true maps directly to true.
    controller.isAppearanceLightStatusBars = darkIcons
    // By default this follows darkIcons, so both bars match unless the caller splits them.
    controller.isAppearanceLightNavigationBars = navigationBarDarkIcons
}

/**
 * 认证页状态栏：渐变顶色背景 + 深色图标。
 */
fun Activity.restoreAuthStatusBar() {
    applyAppStatusBar(
        darkIcons = true,
        statusBarColor = gradientTop,
        navigationBarColor = null,
    )
}

// 立即并在若干延迟后重复应用认证页状态栏样式。
fun Activity.restoreAuthStatusBarDuringWindowTransition() {
    // The style is applied once now and again at 16, 50, 120 and 240 ms through the decor view's
    // queue, so each rerun overwrites any bar style set in between.
    restoreAuthStatusBar()
    val decorView = window.decorView
    listOf(16L, 50L, 120L, 240L).forEach { delay ->
        decorView.postDelayed({ restoreAuthStatusBar() }, delay)
    }
}

/**
 * Compose 页面级状态栏样式：组合时及下一次 post 时应用；
 * restoreOnResume 为 true 时在每次 ON_RESUME 后重新应用。
 */
@Composable
fun AppStatusBarStyle(
    darkIcons: Boolean,
    statusBarColor: Color = Color.Transparent,
    navigationBarColor: Color? = null,
    navigationBarDarkIcons: Boolean = darkIcons,
    restoreOnResume: Boolean = false,
) {
    val view = LocalView.current
    // A preview or edit-mode view has no real window, so it returns before registering any
    // effects.
    if (view.isInEditMode) return

    // If the context yields no Activity, the safe call turns apply into a no-op.
    val apply = {
        view.context.findActivity()?.applyAppStatusBar(
            darkIcons = darkIcons,
            statusBarColor = statusBarColor,
            navigationBarColor = navigationBarColor,
            navigationBarDarkIcons = navigationBarDarkIcons,
        )
    }

    // This runs after every successful recomposition. The posted second call repeats the style
    // after work already queued on the view.
    SideEffect {
        apply()
        view.post { apply() }
    }

    if (restoreOnResume) {
        val lifecycleOwner = LocalLifecycleOwner.current
        // When these keys change, the effect restarts, which swaps out the observer whose lambda
        // captured the old style values.
        DisposableEffect(lifecycleOwner, darkIcons, statusBarColor, navigationBarColor, navigationBarDarkIcons) {
            // On resume the style is posted rather than applied at once, so it lands after work
            // already queued on the view.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) view.post { apply() }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // The observer is removed on dispose, so the style is no longer reapplied once this
            // composable leaves composition.
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
    }
}
