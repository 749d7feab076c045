/*
 * Holds fixed composable lambdas for the screen wall UI, namely two input placeholder texts and an
 * empty-state row for the device list. Each lambda is stored once in the object and exposed as a
 * static field. Callers therefore reuse the same lambda instance instead of creating a new one on
 * each recomposition.
 */
package com.solmelia.app.ui.screenwall

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.theme.mutedText

@Suppress("UnusedReceiverParameter", "ktlint:standard:function-naming")
internal object ComposableSingletonsScreenWallScreenKt {
    @JvmField
    val webpageUrlPlaceholder: @Composable () -> Unit = @Composable {
        Text("请输入网址，如 example.com")
    }

    @JvmField
    val clipboardTextPlaceholder: @Composable () -> Unit = @Composable {
        Text("输入要粘贴到云电脑的内容")
    }

    /**
     * Takes LazyItemScope as receiver so it can be passed as a lazy list item, shown full width
     * and centered in mutedText.
     */
    @JvmField
    val noAddableDevicesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "暂无可添加的云电脑（需 desk_ready）",
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            color = mutedText,
            textAlign = TextAlign.Center,
        )
    }
}
