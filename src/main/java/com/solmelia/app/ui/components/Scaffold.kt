/*
 * Shared page chrome for Compose screens: a top bar, a sub-page scaffold and a list footer.
 * SubPageScaffold fills the screen, paints either a gradient or a flat background, puts AppTopBar
 * at the top and hands all remaining height to the caller's content through a weighted modifier.
 * AppTopBar sets the status bar style before laying itself out and shows a back button only when
 * given a callback. LoadingFooter shows nothing, a loading indicator or an end-of-list message,
 * depending on its two flags.
 */
package com.solmelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.theme.AppStatusBarStyle
import com.solmelia.app.ui.theme.appBackground
import com.solmelia.app.ui.theme.appPageGradient
import com.solmelia.app.ui.theme.inkText

@Composable
fun AppTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    background: Color = Color.Transparent,
    titleColor: Color = inkText,
    statusBarDarkIcons: Boolean = true,
    statusBarColor: Color = Color.Transparent,
    restoreStatusBarOnResume: Boolean = false
) {
    // Runs on every composition of the bar, so each screen that shows the bar applies its own
    // status bar icon and color settings.
    AppStatusBarStyle(
        darkIcons = statusBarDarkIcons,
        statusBarColor = statusBarColor,
        restoreOnResume = restoreStatusBarOnResume
    )
    // The background comes before statusBarsPadding, so the color also fills the area behind the
    // status bar while the row sits below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null onBack removes the button entirely, so the title moves to the start edge.
            onBack?.let {
                IconButton(onClick = it) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = titleColor
                    )
                }
            }
            Text(
                text = title,
                modifier = Modifier.padding(start = if (onBack == null) 16.dp else 0.dp, end = 16.dp),
                color = titleColor,
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }
}

@Composable
fun SubPageScaffold(
    title: String,
    onBack: () -> Unit,
    background: Color = appBackground,
    statusBarDarkIcons: Boolean = true,
    usePageGradient: Boolean = true,
    content: @Composable (Modifier) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (usePageGradient) Modifier.background(appPageGradient())
                    else Modifier.background(background)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The bar keeps its transparent default background, so the page gradient shows through
            // it.
            AppTopBar(
                title = title,
                onBack = onBack,
                statusBarDarkIcons = statusBarDarkIcons
            )
            // weight(1f) is only available in this Column scope, so the modifier is built here;
            // content must apply it to fill the height left below the bar.
            content(Modifier.weight(1f).fillMaxWidth())
        }
    }
}

@Composable
fun LoadingFooter(hasMore: Boolean, isEmpty: Boolean) {
    // Returning before the Box means an empty list gets no footer and no 16dp padding.
    if (isEmpty) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        // While hasMore is true the indicator shows; once false, the end-of-list text replaces it.
        if (hasMore) {
            AppLoadingFooterContent()
        } else {
            Text(
                text = "没有更多了",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
