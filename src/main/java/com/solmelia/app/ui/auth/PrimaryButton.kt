/*
 * A full-width, rounded primary button. During loading it becomes disabled and shows a small white
 * spinner before the caller's text. The disabled colours keep the text white on a half-transparent
 * brand blue, so the loading state looks dimmed but stays readable.
 */
package com.solmelia.app.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmelia.app.ui.components.AppLoadingIndicator
import com.solmelia.app.ui.components.AppLoadingSize
import com.solmelia.app.ui.theme.brandBlue

/** 主操作按钮：整宽圆角，loading 时显示加载圈并禁止点击。 */
@Composable
fun PrimaryButton(
    text: String,
    loading: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = brandBlue,
            contentColor = Color.White,
            disabledContainerColor = brandBlue.copy(alpha = 0.5f),
            disabledContentColor = Color.White,
        ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The text is still drawn during loading, so callers swap in a progress label such as
            // "登录中...".
            if (loading) {
                AppLoadingIndicator(size = AppLoadingSize.Button, color = Color.White)
                Spacer(Modifier.width(8.dp))
            }
            Text(text, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
        }
    }
}
