/*
 * Shows a full-screen gradient splash with a logo, a tagline and a site line, then calls onClose
 * after a fixed three-second delay. The status and navigation bars are made transparent with dark
 * icons so the gradient shows through them. The logo and tagline are centred and then lifted by an
 * offset that depends on the screen height. The site text is pinned to the bottom, just above the
 * navigation bar.
 */
package com.solmelia.app.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solmelia.app.R
import com.solmelia.app.ui.theme.AppStatusBarStyle

import kotlinx.coroutines.delay

private const val SplashDurationMillis = 3_000L
private val SplashLogoCornerRadius = 18.dp
private val SplashTopColor = Color(0xFFDCE8FF)
private val SplashMiddleColor = Color(0xFFEFF4FF)
private val SplashBottomColor = Color(0xFFF5F0FF)
private val SplashTextColor = Color(0xFF1E2B4A)
private val SplashSiteColor = Color(0xFF64748B)

@Composable
fun SplashScreen(
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    AppStatusBarStyle(
        darkIcons = true,
        statusBarColor = Color.Transparent,
        navigationBarColor = Color.Transparent,
        true
    )

    // Keyed on onClose, so the timer restarts only if a different callback is passed. If the
    // splash leaves composition first, the delay is cancelled and onClose is never called.
    LaunchedEffect(onClose) {
        delay(SplashDurationMillis)
        onClose()
    }

    // BoxWithConstraints exposes maxHeight, which the column offset below depends on.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(SplashTopColor, SplashMiddleColor, SplashBottomColor)
                )
            )
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = -36.dp - maxHeight * 0.15f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.app_logo),
                contentDescription = "示例应用启动图标",
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(SplashLogoCornerRadius))
            )
            Spacer(modifier = Modifier.height(32.dp))
            Text(
                text = "选云电脑，就来示例应用",
                color = SplashTextColor,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }

        // The bottom padding comes after navigationBarsPadding, so the 24 dp gap sits above the
        // navigation bar inset instead of overlapping it.
        Text(
            text = "www.splash-site.example",
            color = SplashSiteColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
        )
    }
}
